// Stand-in for Agora's raw-audio observer (the full-sdk's native engine cannot load on a JVM): the audio that the stand-in RtcEngine's microphone records.
package io.agora.rtc;

public interface IAudioFrameObserver {
    /** Recorded audio: samples holds numOfSamples 16-bit PCM samples a channel. */
    boolean onRecordFrame(byte[] samples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec);
}
