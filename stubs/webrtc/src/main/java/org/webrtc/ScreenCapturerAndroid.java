// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private CapturerObserver observer;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) { }

    @Override
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * Reports success but delivers no frames; WebRTC's capturer records the screen through a media
     * projection.
     */
    @Override public void startCapture(int width, int height, int framerate) { observer.onCapturerStarted(true); }

    @Override public void stopCapture() { observer.onCapturerStopped(); }

    @Override public void changeCaptureFormat(int width, int height, int framerate) { }

    @Override public void dispose() { }

    @Override public boolean isScreencast() { return true; }
}
