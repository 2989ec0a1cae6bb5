/*
 * Counts ringtone completions. The first restarts activity.player, and every later completion
 * stops vibration instead of playing again.
 */
package app.call2

import android.media.MediaPlayer

/**
 * 铃声播完后再播一次, 第二次播完停止震动
 */
class ReplayOnCompletionListener(private val activity: BaseCallActivity<*, *>) : MediaPlayer.OnCompletionListener {
    private var plays = 0

    override fun onCompletion(mp: MediaPlayer?) {
        plays++
        if (plays <= 1) {
            activity.player?.start()
        } else {
            activity.stopVibration()
        }
    }
}
