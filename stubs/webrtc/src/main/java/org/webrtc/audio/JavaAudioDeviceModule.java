// Stand-in for WebRTC (org.webrtc): no media engine runs here; the microphone records silence.
package org.webrtc.audio;

import android.content.Context;

/**
 * The audio device: while a connection sends audio, the microphone delivers 10 ms buffers of silent 16-bit
 * mono PCM at the sample rate, in real time, to the samples callback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int sampleRate, byte[] data) {
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getSampleRate() { return sampleRate; }

        /**
         * Always mono, unlike WebRTC, which reports the recorded channel count.
         */
        public int getChannelCount() { return 1; }

        public byte[] getData() { return data; }
    }

    public static class Builder {
        private int sampleRate = 48000;
        private SamplesReadyCallback callback;

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.callback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(sampleRate, callback); }
    }

    public static Builder builder(Context context) { return new Builder(); }

    private final int sampleRate;
    private final SamplesReadyCallback callback;
    private int recorders;
    private Thread recording;

    private JavaAudioDeviceModule(int sampleRate, SamplesReadyCallback callback) {
        this.sampleRate = sampleRate;
        this.callback = callback;
    }

    /** A connection that sends audio starts recording; the microphone stops when the last one stops. */
    public synchronized void startRecording() {
        // Without a samples callback nothing runs, unlike WebRTC, which records whether or not one
        // is set.
        if (recorders++ > 0 || callback == null) {
            return;
        }
        recording = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(sampleRate, new byte[sampleRate / 100 * 2]));
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "microphone-stand-in");
        recording.setDaemon(true);
        recording.start();
    }

    public synchronized void stopRecording() {
        if (recorders > 0 && --recorders == 0 && recording != null) {
            recording.interrupt();
            recording = null;
        }
    }

    @Override
    public synchronized void release() {
        recorders = 1;
        stopRecording();
    }
}
