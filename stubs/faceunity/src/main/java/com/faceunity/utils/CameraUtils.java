// Stand-in for FaceUnity (not served on Maven Central): the camera helper, asking the platform.
package com.faceunity.utils;

import android.hardware.Camera;

public class CameraUtils {
    private CameraUtils() {
    }

    /** Degrees that the camera's image is turned from the screen; 0 when the camera is unknown. */
    public static int getCameraOrientation(int cameraId) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info.orientation;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
