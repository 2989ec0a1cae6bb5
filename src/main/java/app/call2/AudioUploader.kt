/*
 * Collects raw PCM from write. Once SECONDS of audio is buffered, or when flushIfIdle is called,
 * it snapshots the buffer, writes a WAV file on one background thread and passes the file to
 * onFileSaved. write and flushIfIdle lock the instance, so each snapshot and reset happens under
 * the lock. The file write and the callback run off the lock on the executor. The format fields
 * always hold what the latest write reported.
 */
package app.call2

import app.application.App
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/**
 * 收集通话中的 PCM 音频, 每满 10 秒写成一个 WAV 文件交给回调 (语音审核上传)
 */
class AudioUploader(private val onFileSaved: (File) -> Unit) {
    private val pcm = ByteArrayOutputStream()
    private val writer = Executors.newSingleThreadExecutor()
    private var sampleRate = 0
    private var channels = 0
    private var bitsPerSample = 0

    /**
     * Set when a save is queued and cleared on the executor thread, so flushIfIdle skips while a
     * file is still pending.
     */
    @Volatile
    private var saving = false

    @Synchronized
    fun write(data: ByteBuffer, size: Int, bits: Int, rate: Int, channelCount: Int) {
        sampleRate = rate
        channels = channelCount
        bitsPerSample = bits
        val bytes = ByteArray(size)
        // duplicate() shares the bytes but has its own position, so the caller's buffer is not
        // advanced; size bytes are copied from its current position.
        data.duplicate().get(bytes, 0, size)
        pcm.write(bytes)
        // The threshold is bytes per second times SECONDS: 44100 Hz, 1 channel, 16 bits gives
        // 705600 / 8 = 88200, times 10 = 882000 bytes.
        if (pcm.size() >= rate * channelCount * bits / 8 * SECONDS) {
            save()
        }
    }

    /**
     * Writes what is buffered unless a file is being written right now.
     */
    @Synchronized
    fun flushIfIdle() {
        if (!saving && pcm.size() > 0) {
            save()
        }
    }

    private fun save() {
        // Copies the bytes and format before the reset, so the queued task keeps its own data
        // while new audio arrives.
        val samples = pcm.toByteArray()
        pcm.reset()
        saving = true
        val rate = sampleRate
        val channelCount = channels
        val bits = bitsPerSample
        writer.execute {
            try {
                val file = File(App.context.cacheDir, "audio_${System.currentTimeMillis()}.wav")
                file.writeBytes(wavHeader(samples.size, rate, channelCount, bits) + samples)
                onFileSaved(file)
            } finally {
                // Runs even if writing or the callback throws, so a failed save does not block
                // later flushes.
                saving = false
            }
        }
    }

    private fun wavHeader(dataSize: Int, rate: Int, channelCount: Int, bits: Int): ByteArray {
        // Builds the 44-byte little-endian PCM WAV header. The RIFF size is 36 + dataSize, and
        // format 1 marks PCM. For 44100 Hz mono 16-bit audio, byteRate is 88200 and block align is
        // 2.
        val byteRate = rate * channelCount * bits / 8
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channelCount.toShort())
            putInt(rate); putInt(byteRate); putShort((channelCount * bits / 8).toShort()); putShort(bits.toShort())
            put("data".toByteArray()); putInt(dataSize)
        }.array()
    }

    companion object {
        const val SECONDS = 10
    }
}
