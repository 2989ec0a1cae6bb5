/*
 * Turns camera capture into a video track. createCapturer builds a nested CameraCapturer once; it
 * wraps a webrtc camera capturer that is picked by facing direction, and this track acts as both
 * its camera events handler and its capture listener. Each captured frame reaches onFrameCaptured.
 * There it updates the image replacer's size and timestamp, goes to frameCallback and
 * captureCallback, and, if it is a texture frame, is sent to super.deliverFrame and to the
 * observer given to the capturer's initialize. While a replacement image is set, the replacer
 * calls deliverFrame on its handler thread, and those frames take the same downstream path.
 * captureCallback is only touched under lock. The camera controls pass through to the capturer, or
 * log and return a default when it does not exist yet.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNFourCC;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.engine.ErrorListener;
import com.qiniu.droid.rtc.engine.FrameCallback;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.model.QNImage;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Camera track that takes capturer callbacks, camera events and replacement-image frames from
 * imageReplacer, and forwards texture frames downstream.
 */
public class CameraVideoTrack extends VideoSourceBase implements CapturerObserver,
        CameraVideoCapturer.CameraEventsHandler, VideoTrackImageReplacer.FrameObserver {
    private static final String TAG = "VideoTrackCamera";
    /**
     * Stored so that onCapturerStarted can apply it again after each start, because the inner
     * capturer may only have been created during that start.
     */
    public boolean mirror = false;
    public ErrorListener errorListener;
    // camera callback
    public QNCaptureVideoCallback captureCallback;
    public FrameCallback frameCallback;
    /**
     * Cached copy of CameraCapturer's observer. It is cleared when capture stops and fetched again
     * lazily by the next frame.
     */
    public CapturerObserver observer;
    public final Object lock = new Object();
    public CameraCapturer cameraCapturer;
    public QNRTCSetting.CAMERA_FACING_ID facing;
    /**
     * Filled by getZooms. setZoom looks a value up here, and its position in the list is the zoom
     * index passed to the capturer.
     */
    public List<Float> zoomValues;

    public CameraVideoTrack(Context context, PeerConnectionFactory pcf,
                     ErrorListener errorListener, EglBase.Context eglContext,
                     QNRTCSetting.CAMERA_FACING_ID facing) {
        super("VideoTrackCamera", context, pcf, eglContext);
        this.errorListener = errorListener;
        this.facing = facing;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    @Override
    public void deliverFrame(VideoFrame frame) {
        super.deliverFrame(frame);
        // Read once: this runs on the image replacer's thread while a stop on the camera thread may
        // clear the field.
        CapturerObserver frameObserver = observer;
        // The observer is null before the first frame and after a stop, so it is taken again from
        // the observer that the capturer received in initialize.
        if (frameObserver == null) {
            frameObserver = observer = cameraCapturer.getObserver();
        }
        if (frameObserver != null) {
            frameObserver.onFrameCaptured(frame);
        }
    }

    @Override
    public VideoCapturer createCapturer() {
        // Repeated calls return the same capturer, so its camera settings and observer are kept.
        if (cameraCapturer != null) {
            return cameraCapturer;
        }
        // This track is passed twice: as the events handler and as the capture listener, which is
        // how onFrameCaptured receives frames.
        cameraCapturer = new CameraCapturer(context, facing, this, this);
        return cameraCapturer;
    }

    public boolean turnLightOn() {
        if (cameraCapturer == null) {
            Logging.e(TAG, "turnLightOn Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(true);
    }

    public boolean turnLightOff() {
        if (cameraCapturer == null) {
            Logging.e(TAG, "turnLightOff Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(false);
    }

    public int getMaxExposureCompensation() {
        if (cameraCapturer == null) {
            Logging.w(TAG, "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        if (cameraCapturer == null) {
            Logging.w(TAG, "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMinExposureCompensation();
    }

    /**
     * Converts the capturer's integer zoom ratios into multipliers and caches them for setZoom. It
     * returns null when there is no capturer or when the capturer reports no ratios.
     */
    public List<Float> getZooms() {
        if (cameraCapturer == null) {
            Logging.w(TAG, "getZooms error: video capture is null");
            return null;
        }
        List<Integer> zoomRatios = cameraCapturer.getZoomRatios();
        if (zoomRatios != null) {
            zoomValues = new ArrayList<>(zoomRatios.size());
            for (int value : zoomRatios) {
                // The ratios are in hundredths, so 100, 150 and 200 become 1.0, 1.5 and 2.0.
                zoomValues.add(value / 100.0f);
            }
        } else {
            zoomValues = null;
        }
        Logging.i(TAG, "get zoom values: " + zoomValues);
        return zoomValues;
    }

    /**
     * A VideoCapturer whose inner webrtc capturer is created only in startCapture. initialize just
     * stores the helper and observer, which are handed over at start, so initialize must come
     * first.
     */
    public static class CameraCapturer implements VideoCapturer {
        public CameraVideoCapturer capturer;
        public Context context;
        public SurfaceTextureHelper surfaceHelper;
        public CapturerObserver observer;
        public CapturerObserver frameObserver;
        public CameraVideoCapturer.CameraEventsHandler eventsHandler;
        public QNRTCSetting.CAMERA_FACING_ID facing;
        /**
         * The number of devices found by the last enumeration. It stays 0 until startCapture has
         * run, so switchCamera refuses before then.
         */
        public int cameraCount = 0;

        public CameraCapturer(Context context, QNRTCSetting.CAMERA_FACING_ID facing,
                       CameraVideoCapturer.CameraEventsHandler eventsHandler,
                       CapturerObserver frameObserver) {
            this.context = context;
            this.facing = facing;
            this.eventsHandler = eventsHandler;
            this.frameObserver = frameObserver;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                               Context context, CapturerObserver capturerObserver) {
            Logging.d(TAG, "initialize() inner");
            this.surfaceHelper = surfaceTextureHelper;
            this.observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logging.d(TAG, "startCapture() inner");
            // If no device matches, or none is found, capturer stays null and the rest of this
            // start is skipped.
            ensureCapturer();
            if (capturer != null) {
                capturer.setCaptureListener(frameObserver);
                capturer.initialize(surfaceHelper, context.getApplicationContext(), observer);
                capturer.startCapture(width, height, framerate);
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (capturer != null) {
                capturer.stopCapture();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            if (capturer != null) {
                capturer.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public void dispose() {
            if (capturer != null) {
                capturer.dispose();
            }
        }

        @Override
        public boolean isScreencast() {
            // Returns false until the inner capturer exists.
            return capturer != null && capturer.isScreencast();
        }

        private void ensureCapturer() {
            if (capturer == null) {
                // Camera2 support is only logged; the Camera1 enumerator below is the one used.
                Logging.i(TAG, "Creating capture is camera2 supported: " + isCamera2Supported());
                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                enumerator.setNeedPreviewCallback(true);
                capturer = findCamera(enumerator);
            }
        }

        /**
         * Returns the first device that matches the facing and for which createCapturer gives a
         * non-null capturer, or null. With a front and a back device and facing FRONT, this is the
         * front one.
         */
        private CameraVideoCapturer findCamera(CameraEnumerator enumerator) {
            String[] deviceNames = enumerator.getDeviceNames();
            cameraCount = deviceNames.length;
            if (cameraCount == 0) {
                Logging.e(TAG, "Error: no camera!");
                return null;
            }
            Logging.d(TAG, "Looking for cameras.");
            for (String deviceName : deviceNames) {
                if (matchesFacing(enumerator, deviceName)) {
                    Logging.i(TAG, "Creating camera capturer.");
                    CameraVideoCapturer cameraCaptureVideo = enumerator.createCapturer(deviceName, eventsHandler);
                    if (cameraCaptureVideo != null) {
                        return cameraCaptureVideo;
                    }
                }
            }
            return null;
        }

        public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
            // cameraCount comes from findCamera, so switching needs at least two devices and a
            // previous start.
            if (cameraCount < 2) {
                Logging.e(TAG, "Failed to switch camera. The number of camera is less than 2");
                return;
            }
            if (capturer != null) {
                capturer.switchCamera(handler);
            }
        }

        public void setMirror(boolean mirror) {
            if (capturer != null) {
                capturer.setMirror(mirror);
            }
        }

        // With a single camera any device matches the requested facing
        private boolean matchesFacing(CameraEnumerator enumerator, String deviceName) {
            if (cameraCount == 1) {
                return true;
            }
            // Any facing value other than FRONT selects a device that is not front-facing.
            if (facing == QNRTCSetting.CAMERA_FACING_ID.FRONT) {
                return enumerator.isFrontFacing(deviceName);
            } else {
                return !enumerator.isFrontFacing(deviceName);
            }
        }

        private boolean isCamera2Supported() {
            return Camera2Enumerator.isSupported(context);
        }

        public boolean turnLight(boolean on) {
            // Returns false with no capturer, or when the capturer reports failure.
            return capturer != null && capturer.turnLight(on);
        }

        public int getMaxExposureCompensation() {
            return capturer != null ? capturer.getMaxExposureCompensation() : 0;
        }

        public int getMinExposureCompensation() {
            return capturer != null ? capturer.getMinExposureCompensation() : 0;
        }

        public void manualFocus(float x, float y, int width, int height) {
            if (capturer != null) {
                capturer.manualFocus(x, y, width, height);
            }
        }

        public void setExposureCompensation(int value) {
            if (capturer != null) {
                capturer.setExposureCompensation(value);
            }
        }

        public void setZoom(int value) {
            if (capturer != null) {
                capturer.setZoom(value);
            }
        }

        public List<Integer> getZoomRatios() {
            return capturer != null ? capturer.getZoomRatios() : null;
        }

        public CapturerObserver getObserver() {
            return observer;
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logging.d(TAG, "onCapturerStarted()");
        // captureCallback hears about the start even when success is false; frameCallback below is
        // told only on success.
        synchronized (lock) {
            if (captureCallback != null) {
                captureCallback.onCaptureStarted();
            }
        }
        // Registers this track with the replacer, so replacement frames come back through
        // deliverFrame.
        imageReplacer.postObserver(this);
        if (success && frameCallback != null) {
            frameCallback.onStarted();
        }
        setCapturerMirror(mirror);
    }

    @Override
    public void onCapturerStopped() {
        Logging.d(TAG, "onCapturerStopped()");
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        Logging.d(TAG, "onCapturerStoppedInCapturerThread()");
        synchronized (lock) {
            if (captureCallback != null) {
                captureCallback.onCaptureStopped();
            }
        }
        if (frameCallback != null) {
            frameCallback.onStopped();
        }
        // Dropped so that the next frame takes the observer from the capturer again.
        observer = null;
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_CAMERA;
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Only texture frames update the replacer. This keeps a replacement image at the camera's
        // rotated size and continues from its timestamps.
        if (imageReplacer != null && videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            imageReplacer.updateFrameState(videoFrame);
        }
        if (frameCallback != null) {
            frameCallback.onFrame(videoFrame);
        }
        synchronized (lock) {
            if (captureCallback != null) {
                // Frames flagged for callback carry an NV21 buffer that is only reported to
                // onPreviewFrame. Other frames are treated as texture frames.
                if (videoFrame.isForCallback()) {
                    NV21Buffer buffer = (NV21Buffer) videoFrame.getBuffer();
                    captureCallback.onPreviewFrame(buffer.getData(), buffer.getWidth(), buffer.getHeight(),
                            videoFrame.getRotation(), QNFourCC.FOURCC_NV21, videoFrame.getTimestampNs());
                } else {
                    captureCallback.onRenderingFrame((VideoFrame.TextureBuffer) videoFrame.getBuffer(),
                            videoFrame.getTimestampNs());
                }
            }
        }
        // Callback-only frames stop here; only the other frames go downstream.
        if (!videoFrame.isForCallback()) {
            super.deliverFrame(videoFrame);
            if (observer == null) {
                observer = cameraCapturer.getObserver();
            }
            if (observer != null) {
                observer.onFrameCaptured(videoFrame);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        if (errorListener != null) {
            // Camera faults are not thrown. They are reported to errorListener as OperationResult,
            // with a separate code for disconnection and for errors.
            errorListener.onError(new OperationResult(20504, "camera error evicted"));
        }
    }

    @Override
    public void onCameraError(String message) {
        if (errorListener != null) {
            errorListener.onError(new OperationResult(20503, message));
        }
    }

    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges) {
        // The int array chosen by captureCallback from the offered sizes and fps ranges is
        // returned to the capturer as is; without a callback, null is returned.
        synchronized (lock) {
            if (captureCallback != null) {
                return captureCallback.onCaptureOpened(sizes, fpsRanges);
            }
            return null;
        }
    }

    @Override
    public void onCameraOpening(String cameraName) {

    }

    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraFreezed(String message) {

    }

    public void setImage(QNImage image) {
        if (imageReplacer != null) {
            imageReplacer.setImage(image);
        }
    }

    /**
     * Stores the flag even when there is no capturer, so onCapturerStarted can apply it later.
     */
    public void setCapturerMirror(boolean mirror) {
        this.mirror = mirror;
        if (cameraCapturer != null) {
            cameraCapturer.setMirror(mirror);
        }
    }

    @Override
    public void release(ReleaseOwner owner) {
        // Only the engine may release this track; release requests from any other owner are logged
        // and ignored.
        if (owner != ReleaseOwner.ENGINE) {
            Logging.d(TAG, "skip dispose from " + owner.name());
            return;
        }
        synchronized (lock) {
            // Cleared first, so camera-thread callbacks stop reaching the application before the
            // base release and the capturer disposal.
            captureCallback = null;
        }
        super.release(owner);
        if (cameraCapturer != null) {
            cameraCapturer.dispose();
        }
    }

    public void manualFocus(float x, float y, int width, int height) {
        if (cameraCapturer != null) {
            cameraCapturer.manualFocus(x, y, width, height);
        } else {
            Logging.e(TAG, "manualFocus Error: video capture is null");
        }
    }

    public void setExposureCompensation(int value) {
        if (cameraCapturer != null) {
            cameraCapturer.setExposureCompensation(value);
        } else {
            Logging.w(TAG, "setExposureCompensation error: video capture is null");
        }
    }

    /**
     * The value must equal an entry from the last getZooms exactly. For example, with [1.0, 1.5,
     * 2.0], setZoom(1.5f) finds index 1 and calls capturer setZoom(1), while 1.2f is rejected.
     */
    public void setZoom(float value) {
        if (cameraCapturer == null) {
            Logging.w(TAG, "setZoom error: video capture is null");
            return;
        }
        if (zoomValues != null) {
            int index = zoomValues.indexOf(value);
            if (index >= 0) {
                cameraCapturer.setZoom(index);
            } else {
                Logging.w(TAG, "setZoom failed, invalid value.");
            }
        } else {
            Logging.w(TAG, "setZoom failed, must call getZooms first.");
        }
    }

    public void setCameraVideoCallback(QNCaptureVideoCallback callback) {
        Logging.d(TAG, "setCameraVideoCallback()");
        synchronized (lock) {
            this.captureCallback = callback;
        }
    }

    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (cameraCapturer != null) {
            Logging.i(TAG, "Switch camera");
            // Passes the capturer's result on to the caller's callback; a null callback is allowed
            // and ignored.
            cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean success) {
                    if (callback != null) {
                        callback.onCameraSwitchDone(success);
                    }
                }

                @Override
                public void onCameraSwitchError(String error) {
                    if (callback != null) {
                        callback.onCameraSwitchError(error);
                    }
                }
            });
        } else {
            Logging.e(TAG, "Failed to switch camera. video capture is null");
        }
    }
}
