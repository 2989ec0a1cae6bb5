/*
 * Completion listener that counts ringtone plays on the activity.
 */
package app.call

import android.media.MediaPlayer

internal class LoopCompletionListener constructor(val activity: CallActivity<*, *>) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        // It replays while the incremented count is at most 1; after that it stops the vibrator
        // and does not restart the player.
        activity.ringtonePlays++
        if (activity.ringtonePlays <= 1) {
            activity.ringPlayer?.start()
        } else {
            activity.stopVibrator()
        }
    }

}
