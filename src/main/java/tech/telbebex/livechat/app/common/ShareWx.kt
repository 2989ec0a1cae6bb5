/*
 * Turns WeChat share results into qtJs.onShareResult calls. registerShareReceiver listens for the
 * AppData.WeChatShare broadcast and passes on its "cancel" flag. unregisterShareReceiver removes
 * the receiver from the same context.
 */
package tech.telbebex.livechat.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.welcome.JsBridge2
import tech.telbebex.livechat.app.app.AppData

/**
 * 微信分享结果: 广播 AppData.WeChatShare (extra "cancel") 交给 qtJs
 */
class ShareWx(private val context: Context, val qtJs: JsBridge2) {
    private var receiver: BroadcastReceiver? = null

    fun registerShareReceiver() {
        // A repeated call keeps the first receiver, so each broadcast gives one callback.
        if (receiver != null) {
            return
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or extra counts as not cancelled.
                qtJs.onShareResult(intent?.getBooleanExtra("cancel", false) ?: false)
            }
        }
        receiver = r
        val filter = IntentFilter(AppData.WeChatShare)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(r, filter)
        }
    }

    fun unregisterShareReceiver() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
