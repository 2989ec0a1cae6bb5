/*
 * Shared video-source logic: subclasses only supply a capturer, and on the first startCapture this
 * class builds the WebRTC video source, capture-thread helper and image replacer around it. Tracks
 * can be created only after that, since createMediaStreamTrack returns null while no video source
 * exists. Frames pushed through deliverFrame go to the renderer proxy for local preview when
 * preview is enabled. release stops capture, then frees the replacer, source and helper in that
 * order.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.renderer.proxy.RendererProxy;
import com.qiniu.droid.rtc.util.RtcConfigManager;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public abstract class VideoSourceBase extends MediaSourceBase {

    public VideoCapturer capturer;
    public EglBase.Context eglContext;
    public SurfaceTextureHelper surfaceHelper;
    public VideoSource videoSource;
    public RendererProxy renderer;
    public QNVideoFormat videoFormat;

    public abstract VideoCapturer createCapturer();

    /**
     * Guards startCapture and stopCapture against repeated calls; it is set only after the
     * capturer starts and cleared only when stopCapture succeeds.
     */
    public boolean capturing = false;

    public VideoTrackImageReplacer imageReplacer;

    /**
     * Read only when the video source is first created, so changing it later has no effect until
     * release clears the source.
     */
    public boolean sharedSourceEnabled;

    public boolean previewEnabled = true;

    public void setRenderView(QNSurfaceView view) {
        // The renderer proxy is created in the constructor, so these calls work before capture
        // starts.
        renderer.setSurfaceView(view);
    }

    public void setMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    private void releaseImageReplacer() {
        if (imageReplacer != null) {
            imageReplacer.release();
        }
    }

    public void setSharedSourceEnabled(boolean enable) {
        sharedSourceEnabled = enable;
    }

    public void setVideoFormat(QNVideoFormat format) {
        videoFormat = format;
        // Before the source exists, the format is only stored; adaptOutputFormat is applied only
        // by a call made after startCapture has created the source.
        if (videoSource != null) {
            Logging.i(tag, "setSourceFormat " + format);
            videoSource.adaptOutputFormat(format.width, format.height, format.frameRate);
        }
    }

    public QNVideoFormat getVideoFormat() {
        return videoFormat;
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public VideoSourceBase(String tag, Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super(tag, context, factory);
        this.eglContext = eglContext;
        renderer = new RendererProxy();
    }

    @Override
    public MediaStreamTrack createMediaStreamTrack(String trackId) {
        if (videoSource != null) {
            return factory.createVideoTrack(trackId, videoSource);
        }
        return null;
    }

    public void startCapture(QNVideoFormat format) {
        Logging.d(tag, "startCapture()");
        if (capturing) {
            Logging.d(tag, "capturer has already started.");
            return;
        }

        // The capturer, source, helper and replacer are built together once; a later start after
        // stopCapture reuses them and only restarts capture.
        if (capturer == null) {
            capturer = createCapturer();
            if (capturer != null) {
                if (videoSource != null) {
                    Logging.d(tag, "create video source again. it seems impossible, please check!!!!");
                }
                if (sharedSourceEnabled) {
                    // The shared path also passes the configured resolution alignment to the
                    // factory; the screencast flag comes from the capturer in both cases.
                    videoSource = factory.createVideoSource(capturer.isScreencast(), true, RtcConfigManager.getInstance().getResolutionAlignment());
                } else {
                    videoSource = factory.createVideoSource(capturer.isScreencast());
                }

                // The helper supplies the capture thread that initialize needs, and the image
                // replacer runs on that thread's handler.
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
                capturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
                imageReplacer = new VideoTrackImageReplacer(surfaceHelper.getHandler());
            }
        }

        // Covers a subclass that returns null, for example when screen capture is unsupported;
        // nothing is created then and capturing stays false.
        if (capturer == null) {
            Logging.e(tag, "Failed to create capture");
            return;
        }

        Logging.d(tag, "startCapture " + format.toString());
        // format must be non-null; its width, height and frame rate go to the capturer, and its
        // frame rate also goes to the replacer.
        capturer.startCapture(format.width, format.height, format.frameRate);
        imageReplacer.setFrameRate(format.frameRate);
        capturing = true;
    }

    public void stopCapture() {
        Logging.d(tag, "stopCapture()");
        if (!capturing) {
            Logging.d(tag, "video capturer hasn't started.");
            return;
        }
        if (capturer == null) {
            Logging.w(tag, "video capturer null.");
            return;
        }
        // If stopCapture throws, the error is printed and capturing stays true, so a later call
        // tries to stop again.
        try {
            capturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deliverFrame(VideoFrame videoFrame) {
        // Frames are shown locally only while preview is enabled; nothing else is fed from this
        // method.
        if (renderer != null && previewEnabled) {
            renderer.onFrame(videoFrame);
        }
    }

    @Override
    public void release(ReleaseOwner owner) {
        // Capture is stopped before the parts it feeds are disposed.
        stopCapture();
        if (surfaceHelper != null) {
            // This blocks until the replacer is released on the capture thread, so it cannot run
            // after the helper is disposed below.
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceHelper.getHandler(), this::releaseImageReplacer);
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceHelper != null) {
            surfaceHelper.dispose();
            surfaceHelper = null;
        }
        // The capturer is only dropped here, not disposed; the subclasses shown dispose their own
        // reference after calling this.
        capturer = null;
    }
}
