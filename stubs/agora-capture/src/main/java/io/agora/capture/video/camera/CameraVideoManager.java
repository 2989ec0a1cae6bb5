// Stand-in for Agora's sample camera-capture module (not served on Maven Central): the camera is a device and is not rebuilt; no camera opens here.
package io.agora.capture.video.camera;

import android.content.Context;

public class CameraVideoManager {
    public CameraVideoManager(Context context) {
    }

    /** Turns to the other camera. */
    public void switchCamera() {
    }

    public void stopCapture() {
    }
}
