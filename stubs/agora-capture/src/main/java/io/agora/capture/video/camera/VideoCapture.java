// Stand-in for Agora's sample camera-capture module (not served on Maven Central): the capture events that a listener receives.
package io.agora.capture.video.camera;

public abstract class VideoCapture {
    public interface VideoCaptureStateListener {
        void onFirstCapturedFrame(int width, int height);

        void onCameraCaptureError(int error, String message);
    }
}
