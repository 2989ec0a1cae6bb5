// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onCapturerStoppedInCapturerThread();
    void onFrameCaptured(VideoFrame frame);
}
