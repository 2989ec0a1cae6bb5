/*
 * Immutable description of sample rate, channel count and bits per sample, given with raw bytes to
 * pushAudioBuffer.
 */
package com.qiniu.droid.rtc;

public class QNAudioFormat {
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;

    public QNAudioFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }
}
