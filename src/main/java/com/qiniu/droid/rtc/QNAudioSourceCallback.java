/*
 * Receives a buffer of audio with its size and format values; set through setAudioSourceCallback.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public interface QNAudioSourceCallback {
    void onAudioSourceAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
