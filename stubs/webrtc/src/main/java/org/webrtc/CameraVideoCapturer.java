// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
    void setCaptureListener(CapturerObserver listener);
    void setMirror(boolean mirror);
    boolean turnLight(boolean on);
    int getMaxExposureCompensation();
    int getMinExposureCompensation();
    void setExposureCompensation(int value);
    void manualFocus(float x, float y, int width, int height);
    void setZoom(int value);
    List<Integer> getZoomRatios();
}
