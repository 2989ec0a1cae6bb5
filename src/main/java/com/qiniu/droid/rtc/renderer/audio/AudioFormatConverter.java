package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;

/**
 * Converts 16-bit PCM between sample rates and channel counts by picking the nearest sample.
 */
public class AudioFormatConverter {
    /**
     * Returns null for input that is not 16-bit.
     */
    public byte[] convert(byte[] pcm, QNAudioFormat from, QNAudioFormat to) {
        if (from.bitsPerSample != 16 || to.bitsPerSample != 16) {
            return null;
        }
        // Trailing bytes that do not fill a whole frame are dropped.
        int inFrames = pcm.length / 2 / from.channels;
        // Long math keeps the product from overflowing. For example, 480 frames from 48000 to
        // 16000 give 160 frames.
        int outFrames = (int) ((long) inFrames * to.sampleRate / from.sampleRate);
        byte[] out = new byte[outFrames * to.channels * 2];
        for (int frame = 0; frame < outFrames; frame++) {
            int inFrame = (int) ((long) frame * from.sampleRate / to.sampleRate);
            for (int channel = 0; channel < to.channels; channel++) {
                // Extra output channels repeat the last input channel, so mono to stereo copies
                // each sample to both channels.
                int in = (inFrame * from.channels + Math.min(channel, from.channels - 1)) * 2;
                int o = (frame * to.channels + channel) * 2;
                out[o] = pcm[in];
                out[o + 1] = pcm[in + 1];
            }
        }
        return out;
    }

    public void release() {
    }
}
