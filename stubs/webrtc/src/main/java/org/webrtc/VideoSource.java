// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { }

        @Override public void onCapturerStopped() { }

        @Override public void onCapturerStoppedInCapturerThread() { }

        // Frames are dropped; WebRTC passes them to the track.
        @Override public void onFrameCaptured(VideoFrame frame) { }
    };

    public VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void adaptOutputFormat(int width, int height, int fps) { }

    public void dispose() { }
}
