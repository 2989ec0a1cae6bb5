/*
 * Process-wide singleton holding the signed-in user, server config, sign-in SDK handles, the web
 * view with its bridges and the pending start intent, shared with Java through JvmStatic and
 * JvmField members. The coin and money helpers read appConfig with !!, so appConfig must be
 * assigned before any of them runs.
 */
package tech.telbebex.livechat.app.app

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.webkit.WebView

import com.tencent.mm.opensdk.openapi.IWXAPI

import app.welcome.JsBridge2
import app.nav.JsonUtils

import java.util.Date

import timber.log.Timber

import tech.telbebex.livechat.app.api.QQUser
import tech.telbebex.livechat.app.api.StartExtra
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.other.AppConfig
import tech.telbebex.livechat.app.api.other.BeautySetting
import tech.telbebex.livechat.app.api.other.BeautyShape
import tech.telbebex.livechat.app.api.other.BeautySkin
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.api.wechat.UserInfo

/**
 * Lint is silenced because this object keeps a WebView and bridges alive for the whole process.
 */
@SuppressLint("StaticFieldLeak")
object AppData {
    val dev = false

    const val imageMaxWidth = 1600
    const val imageMaxHeight = 1600

    var currentUser: User? = null

    fun getUserId(): Any {
        // Returns the user's id, or the Int 0 when nobody is signed in, so callers receive Any.
        return if (currentUser != null) currentUser!!.id else 0
    }

    @JvmStatic
    fun formatCoin(coins: Int): String {
        // For 30 coins this gives 30 followed by the configured money name.
        return "${coins}${appConfig!!.moneyName}"
    }

    @JvmStatic
    fun formatCoinUnit(coins: Int): String {
        return "单价：$coins${appConfig!!.moneyName}"
    }

    @JvmStatic
    fun formatPrice(amount: Int): String {
        return "${amount}${appConfig!!.moneyName}/分钟"
    }

    const val WeChatSignIn = "WeChatSignIn"
    const val WeChatShare  = "WeChatShare"
    const val WeChatCode   = "WeChatCode"

    const val notifyIdStr = "notifyId"
    var notifyId = 0    // 当前notifyId
    var prevNotifyId = 0 // 上一条notifyId

    var typeface: Typeface? = null

    @JvmField
    var beautySetting  = BeautySetting(BeautySkin(), BeautyShape())

    @JvmField
    var appConfig: AppConfig? = null

    var h5Url = ""

    var webView: WebView? = null
    var qtJs: JsBridge2? = null
    var currentQtJs: JsBridge2? = null

    var startExtra: StartExtra? = null

    var qqUser: QQUser? = null
    var weChatUser: UserInfo? = null

    var wxApi: IWXAPI? = null

    var baiduPushChannelId = ""

    var notificationContent = ""

    @JvmStatic
    fun cancelCall(callId: Long) {
        // Only a pending call with a matching id is marked canceled; its JSON is decoded, flagged
        // and re-serialised into a new StartExtra, while other types and ids stay untouched.
        startExtra?.run {
            if (startExtra!!.type == StartExtra.TYPE_CALL) {
                val call = JsonUtils.fromJsonString(startExtra!!.json, Call::class.java)
                if (call.id == callId) {
                    // 被取消了
                    call.canceled = true
                    Timber.d("对方取消了呼叫, callId:%d", callId)
                    startExtra = StartExtra(StartExtra.TYPE_CALL, JsonUtils.toJson(call))
                }
            }
        }
    }

    @JvmStatic
    fun formatMoney(value: Double): String {
        // Rounds to two decimals in the default locale, so 3.456 gives 3.46.
        return String.format("%.2f", value)
    }

    var blmToken  = ""

    var shareUrl = ""

    @JvmStatic
    fun moneyLabel(): String {
        return "${appConfig!!.moneyName}总值："
    }

    /**
     * Taken when AppData is first accessed, not necessarily at process start.
     */
    var startUpTime = Date()
}
