/*
 * Shows a one-pixel window until a "finish" broadcast arrives. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package tech.telbebex.livechat.app.keepalive

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import timber.log.Timber

/**
 * 1像素Activity: 锁屏时由 KeepAliveReceiver 启动, 解锁时收到 "finish" 广播后关闭
 */
class OnePixelActivity : Activity() {

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 窗口放在左上角, 只有1像素
        window.setGravity(Gravity.START or Gravity.TOP)
        // With start|top gravity, x and y count from the top-left corner. The attributes must be
        // assigned back to the window for the 1x1 size to apply.
        window.attributes = window.attributes.apply {
            x = 0
            y = 0
            width = 1
            height = 1
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is not exported, so only broadcasts from inside
            // this app can close the page.
            registerReceiver(finishReceiver, IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(finishReceiver, IntentFilter("finish"))
        }
        Timber.d("OnePixelActivity onCreate")
    }

    override fun onDestroy() {
        unregisterReceiver(finishReceiver)
        Timber.d("OnePixelActivity onDestroy")
        super.onDestroy()
    }
}
