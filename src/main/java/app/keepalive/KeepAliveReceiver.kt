/*
 * Broadcast receiver that reacts to screen-off and screen-on broadcasts. On screen off it starts
 * OnePixelActivity in a new task. On screen on it broadcasts the "finish" action and then brings
 * the home screen to the front. Any other action falls through both branches and does nothing.
 */
package app.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.telbebex.livechat.app.keepalive.OnePixelActivity

/**
 * 保活
 */
class KeepAliveReceiver : BroadcastReceiver() {

    /**
     * 收到锁屏、解锁消息，启动OnePixelActivity、关闭OnePixelActivity
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            val onePixelIntent = Intent(context, OnePixelActivity::class.java)
            // 1像素Activity需要在新的栈启动
            onePixelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(onePixelIntent)
        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            // 发送广播关闭1像素Activity
            context.sendBroadcast(Intent("finish"))
            // 打开系统桌面
            val homeIntent = Intent(Intent.ACTION_MAIN)
            // 接收者的 context 不是 Activity, 需要在新的栈启动
            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // ACTION_MAIN with CATEGORY_HOME resolves to the launcher, so this app's task moves to
            // the background once the screen turns on.
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(homeIntent)
        }
    }

}
