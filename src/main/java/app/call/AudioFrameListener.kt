/*
 * Hands each locally recorded audio frame from the RTC engine's observer to the activity's
 * callHelper; nothing is written while callHelper is null.
 */
package app.call

import io.agora.rtc.IAudioFrameObserver
import java.nio.ByteBuffer

/**
 * 把本地录音交给 AudioUploader (语音审核)
 */
class AudioFrameListener(private val activity: CallActivity<*, *>) : IAudioFrameObserver {
    override fun onRecordFrame(
        samples: ByteArray,
        numOfSamples: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int
    ): Boolean {
        // The observer reports bytes per sample but write expects bits, so 2 bytes per sample are
        // passed as 16.
        activity.callHelper?.write(ByteBuffer.wrap(samples), samples.size, bytesPerSample * 8, samplesPerSec, channels)
        return true
    }
}
