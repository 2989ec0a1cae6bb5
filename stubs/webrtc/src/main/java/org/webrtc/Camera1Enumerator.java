// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two cameras, front and back. The capturer reports open, start and stop to its capture listener
 * (or, without one, to its observer) and, while started, delivers frames of one plain colour at the
 * asked size and rate: a texture frame and, when the preview callback is asked for, an NV21 copy.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";

    private boolean needPreviewCallback;

    /**
     * Ignored: frames always come as textures, while WebRTC with captureToTexture false delivers
     * NV21 buffers.
     */
    public Camera1Enumerator(boolean captureToTexture) { }

    public void setNeedPreviewCallback(boolean needPreviewCallback) { this.needPreviewCallback = needPreviewCallback; }

    /**
     * Fixed names in this order; WebRTC lists the device's actual cameras by index.
     */
    @Override public String[] getDeviceNames() { return new String[] {FRONT, BACK}; }

    @Override public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName, eventsHandler, needPreviewCallback);
    }

    private static class Capturer implements CameraVideoCapturer {
        private final boolean previewCallback;
        private Thread frames;
        private String deviceName;
        private final CameraEventsHandler eventsHandler;
        private CapturerObserver observer;
        private CapturerObserver listener;
        private int exposure;
        private volatile boolean capturing;

        Capturer(String deviceName, CameraEventsHandler eventsHandler, boolean previewCallback) {
            this.deviceName = deviceName;
            this.eventsHandler = eventsHandler;
            this.previewCallback = previewCallback;
        }

        /** Y at mid grey, U and V neutral: a plain grey picture. */
        private void deliverFrames(int width, int height, int framerate) {
            byte[] nv21 = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(nv21, (byte) 128);
            long interval = 1000L / Math.max(1, framerate);
            try {
                while (capturing) {
                    long timestampNs = System.nanoTime();
                    CapturerObserver target = listener != null ? listener : observer;
                    if (previewCallback) {
                        // Rotation is fixed at 270 here, where WebRTC derives it from the camera
                        // orientation.
                        target.onFrameCaptured(new VideoFrame(new NV21Buffer(nv21.clone(), width, height, null), 270, timestampNs, true));
                    }
                    target.onFrameCaptured(new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES, 0,
                            new android.graphics.Matrix(), null, null, null), 270, timestampNs));
                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            eventsHandler.onCameraOpening(deviceName);
            eventsHandler.onCameraOpened(new ArrayList<>(Arrays.asList(new Size(width, height))),
                    new ArrayList<>(Arrays.asList(framerate * 1000)));
            capturing = true;
            (listener != null ? listener : observer).onCapturerStarted(true);
            frames = new Thread(() -> deliverFrames(width, height, framerate), "camera-stand-in");
            frames.setDaemon(true);
            frames.start();
        }

        @Override
        public void stopCapture() {
            if (!capturing) {
                return;
            }
            capturing = false;
            frames.interrupt();
            if (listener != null) {
                listener.onCapturerStoppedInCapturerThread();
            }
            observer.onCapturerStopped();
            eventsHandler.onCameraClosed();
        }

        /**
         * Does nothing; WebRTC restarts capture at the new format.
         */
        @Override public void changeCaptureFormat(int width, int height, int framerate) { }

        @Override public void dispose() { stopCapture(); }

        @Override public boolean isScreencast() { return false; }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Switches at once and always reports success, even when not capturing; WebRTC
            // switches asynchronously and reports an error when the camera is not running.
            deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
            if (handler != null) {
                handler.onCameraSwitchDone(FRONT.equals(deviceName));
            }
        }

        @Override public void setCaptureListener(CapturerObserver listener) { this.listener = listener; }

        @Override public void setMirror(boolean mirror) { }

        @Override public boolean turnLight(boolean on) { return false; }

        @Override public int getMaxExposureCompensation() { return 0; }

        @Override public int getMinExposureCompensation() { return 0; }

        @Override public void setExposureCompensation(int value) { exposure = value; }

        @Override public void manualFocus(float x, float y, int width, int height) { }

        @Override public void setZoom(int value) { }

        @Override public List<Integer> getZoomRatios() { return new ArrayList<>(Arrays.asList(100)); }
    }
}
