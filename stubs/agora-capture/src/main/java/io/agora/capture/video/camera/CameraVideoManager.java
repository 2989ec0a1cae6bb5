// Stand-in for Agora's sample camera-capture module (not served on Maven Central): the camera is a device and is not rebuilt; while started, it hands the preprocessor plain frames (one grey NV21 picture at 640x480, 15 a second).
package io.agora.capture.video.camera;

import android.content.Context;
import io.agora.framework.PreprocessorFaceUnity;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraVideoManager {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final PreprocessorFaceUnity preprocessor;
    private VideoCapture.VideoCaptureStateListener listener;
    private ScheduledExecutorService capture;
    private boolean frontCamera = true;

    public CameraVideoManager(Context context, PreprocessorFaceUnity preprocessor) {
        this.preprocessor = preprocessor;
    }

    public void setCameraStateListener(VideoCapture.VideoCaptureStateListener listener) {
        this.listener = listener;
    }

    public synchronized void startCapture() {
        if (capture != null) {
            return;
        }
        final byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        final boolean[] first = {true};
        capture = Executors.newSingleThreadScheduledExecutor();
        capture.scheduleAtFixedRate(() -> {
            if (first[0]) {
                first[0] = false;
                VideoCapture.VideoCaptureStateListener l = listener;
                if (l != null) {
                    l.onFirstCapturedFrame(WIDTH, HEIGHT);
                }
            }
            preprocessor.onFrame(frame, WIDTH, HEIGHT);
        }, 0, 1000 / 15, TimeUnit.MILLISECONDS);
    }

    /** Turns to the other camera. */
    public synchronized void switchCamera() {
        // Only the flag flips and the frames stay the same, whereas Agora's module reopens capture
        // on the other camera.
        frontCamera = !frontCamera;
    }

    public synchronized void stopCapture() {
        if (capture != null) {
            capture.shutdownNow();
            capture = null;
        }
    }
}
