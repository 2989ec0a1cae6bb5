/*
 * Runs WeChat sign-in for a page. signIn stores the JS callback name, registers a receiver for
 * AppData.WeChatSignIn and sends an auth request through WeChat.api. The code in that broadcast
 * goes to wechatSignIn on SignInWxViewModel. The view model's resultEvent and responseLiveData are
 * observed from construction and pass each Response as JSON to the stored callback.
 * unregisterReceiver is called from the activity's onDestroy.
 */
package tech.telbebex.livechat.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.ViewModelProvider
import app.feature.common.SignInWxViewModel
import app.feature.common.wechatSignIn
import app.nav.JsonUtils
import app.welcome.JsBridge2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.api.wechat.UserInfo
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber

/**
 * 微信登录: 发授权请求; WXEntryActivity 广播 AppData.WeChatSignIn 带回 code 后由 wechatSignIn 登录,
 * 结果 (Response 的 JSON) 交给页面的回调
 */
class SignInWx(private val activity: WebViewActivity, val qtJs: JsBridge2) {
    /**
     * Scoped to the activity, so any SignInWx made for the same activity shares this view model
     * and its LiveData.
     */
    private val viewModel = ViewModelProvider(activity)[SignInWxViewModel::class.java]
    /**
     * Holds only the latest signIn's callback, so a result that arrives later goes to the newest
     * callback name.
     */
    private var callback = ""
    private var receiver: BroadcastReceiver? = null

    init {
        // On success the user info is stored in AppData.weChatUser before the page is told. The
        // cast takes data as a UserInfo.
        viewModel.resultEvent.observe(activity) {
            AppData.weChatUser = it.data as UserInfo
            qtJs.runJs(callback, JsonUtils.toJson(it))
        }
        viewModel.responseLiveData.observe(activity) { qtJs.runJs(callback, JsonUtils.toJson(it)) }
    }

    fun signIn(callback: String) {
        this.callback = callback
        registerReceiver()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = activity.packageName
        // sendReq returns false when the request did not reach WeChat. The page then gets an error
        // Response at once, and the receiver stays registered.
        if (!WeChat.api.sendReq(req)) {
            Timber.w("微信授权请求未发出")
            qtJs.runJs(callback, JsonUtils.toJson(Response.error<Any>(msg = "请先安装微信")))
        }
    }

    private fun registerReceiver() {
        if (receiver != null) {
            return
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val code = intent?.getStringExtra(AppData.WeChatCode)
                // WXEntryActivity adds a code only for ERR_OK, so a missing code means cancelled
                // or refused and is reported as -2.
                if (code == null) {
                    qtJs.runJs(callback, JsonUtils.toJson(Response.error<Any>(-2, "取消微信登录")))
                    return
                }
                // The code is exchanged inside the view model, and its outcome comes back through
                // the observers set up in init.
                viewModel.launchWithLoading(false) { wechatSignIn(viewModel, code) }
            }
        }
        receiver = r
        val filter = IntentFilter(AppData.WeChatSignIn)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(r, filter)
        }
    }

    fun unregisterReceiver() {
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }
}
