package app.call

import android.media.MediaPlayer

internal class LoopCompletionListener constructor(val activity: CallActivity<*, *>) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(p0: MediaPlayer?) {
        activity.retryCount++
        if (activity.retryCount <= 1) {
            activity.ringPlayer?.start()
        } else {
            activity.stopVibrator()
        }
    }

}
