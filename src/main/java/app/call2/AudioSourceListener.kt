/*
 * Forwards each captured local audio buffer, with its size and format, unchanged to the activity's
 * audioSink; nothing is written while audioSink is null.
 */
package app.call2

import com.qiniu.droid.rtc.QNAudioSourceCallback
import java.nio.ByteBuffer

/**
 * 把本地采集的音频交给 AudioUploader
 */
class AudioSourceListener(private val activity: BaseCallActivity<*, *>) : QNAudioSourceCallback {
    override fun onAudioSourceAvailable(
        audioData: ByteBuffer,
        size: Int,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int
    ) {
        activity.audioSink?.write(audioData, size, bitsPerSample, sampleRate, numberOfChannels)
    }
}
