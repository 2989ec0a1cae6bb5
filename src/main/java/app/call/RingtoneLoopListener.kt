/*
 * Shared singleton: on the first completion it restarts the player and switches on looping, so the
 * player then repeats by itself.
 */
package app.call

import android.media.MediaPlayer

object RingtoneLoopListener : MediaPlayer.OnCompletionListener{
    override fun onCompletion(mp: MediaPlayer?) {
        mp!!.start()
        mp.setLooping(true)
    }

}
