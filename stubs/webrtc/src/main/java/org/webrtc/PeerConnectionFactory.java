// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enableInternalTracer) { return this; }

            public Builder setFieldTrials(String fieldTrials) { return this; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private org.webrtc.audio.AudioDeviceModule audioDeviceModule;

        public Builder setOptions(Options options) { return this; }

        public Builder setAudioDeviceModule(org.webrtc.audio.AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /**
         * Ignored here, as are the decoder factory and the options; no encoding or decoding
         * happens.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(audioDeviceModule); }
    }

    private final org.webrtc.audio.AudioDeviceModule audioDeviceModule;

    private PeerConnectionFactory(org.webrtc.audio.AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "signaling_thread"));

    public static void initialize(InitializationOptions options) { }

    public static Builder builder() { return new Builder(); }

    public static void stopInternalTracingCapture() { }

    public static void shutdownInternalTracer() { }

    /**
     * The configuration is ignored: ICE servers and policies have no effect here.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer, signalingThread, audioDeviceModule);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps, int alignment) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    /**
     * Always false, as no AEC dump is written.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) { return false; }

    public void stopAecDump() { }

    public void dispose() { signalingThread.shutdown(); }
}
