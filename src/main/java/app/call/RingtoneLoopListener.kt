package app.call

import android.media.MediaPlayer

object RingtoneLoopListener : MediaPlayer.OnCompletionListener{
    override fun onCompletion(p0: MediaPlayer?) {
        // After the first completion the player loops on its own, so this fires once per player.
        p0!!.start()
        p0.setLooping(true)
    }

}
