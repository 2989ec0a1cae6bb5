/*
 * Sits on the capture path as a video sink and frame callback, and rewrites each texture frame in
 * place with a beauty filter, a watermark or both. onStarted sets up the beauty processor and
 * onStopped releases the GL objects, and both issue GL calls, so they need the GL context current.
 * onFrame passes texture-backed frames to processFrame until dispose is called. processFrame
 * renders into its own RGBA framebuffer and then points the incoming buffer at that texture with
 * type RGB. Beauty settings arrive through a volatile dirty flag and are applied on the next
 * frame.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.beauty.BeautyProcessor;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.SharedLibraryLoader;

import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.Logging;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

/**
 * 视频帧的美颜和加水印处理
 */

public class VideoProcessor implements VideoSink, FrameCallback {
    public final Context context;
    public QNBeautySetting beautySetting;
    /**
     * Holds the size the framebuffer was last set to, and is zeroed by release so that the next
     * frame resizes it.
     */
    public int frameWidth;
    public int frameHeight;
    public boolean disposed = false;
    /**
     * Render target for both paths; its texture replaces the frame's texture.
     */
    public GlTextureFrameBuffer textureFrameBuffer;
    public BeautyProcessor beautyProcessor;
    /**
     * Set by setBeautySetting and cleared by processFrame; volatile, so the frame thread sees
     * writes made on the caller's thread.
     */
    public volatile boolean beautyDirty = false;
    public WatermarkProcessor watermarkProcessor;
    public VideoFrameDrawer videoFrameDrawer;
    public GlRectDrawer glRectDrawer;
    public YuvConverter yuvConverter;

    public VideoProcessor(final Context context) {
        this.context = context;
        this.textureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        this.watermarkProcessor = new WatermarkProcessor();
        this.videoFrameDrawer = new VideoFrameDrawer();
        this.glRectDrawer = new GlRectDrawer();
        this.yuvConverter = new YuvConverter();
    }

    /**
     * A beauty processor is created once, only when the library is available. It is released
     * before init so that repeated calls reinitialise it. Mirroring is on only in portrait.
     * glGetError drains errors left by init.
     */
    public void initBeauty() {
        if (this.beautyProcessor == null && SharedLibraryLoader.isBeautyAvailable(true)) {
            Logging.i("RTCVideoProcessor", "using the built-in fb");
            this.beautyProcessor = new BeautyProcessor();
        }
        if (this.beautyProcessor != null) {
            this.beautyProcessor.release();
            this.beautyProcessor.init(context.getApplicationContext(), DeviceUtils.getGlEsMajorVersion(context), 0);
            this.beautyProcessor.setMirror(!DeviceUtils.isLandscape(context));
            GLES20.glGetError();
        }
    }

    public void release() {
        if (this.beautyProcessor != null) {
            this.beautyProcessor.release();
            GLES20.glGetError();
        }
        this.textureFrameBuffer.release();
        this.watermarkProcessor.release();
        this.yuvConverter.release();
        this.glRectDrawer.release();
        this.videoFrameDrawer.release();
        // Zeroing the stored size forces processFrame to call setSize again after a restart.
        this.frameHeight = this.frameWidth = 0;
    }

    /**
     * Capture started: the beauty filter is set up on the capture thread.
     */
    @Override
    public void onStarted() {
        initBeauty();
    }

    @Override
    public void onStopped() {
        release();
    }

    /**
     * Only sets the flag, after which onFrame drops processing for every frame. GL resources stay
     * allocated until onStopped calls release.
     */
    public void dispose() {
        Logging.d("RTCVideoProcessor", "dispose()");
        if (disposed) {
            return;
        }
        disposed = true;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (disposed) {
            return;
        }
        // Frames backed by CPU memory pass through untouched, because every processing step works
        // on GL textures.
        if (!(videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return;
        }
        processFrame(videoFrame);
    }

    public void setWatermark(QNVideoWaterMark waterMark) {
        this.watermarkProcessor.setWatermark(waterMark);
    }

    public void clearWatermark() {
        this.watermarkProcessor.setWatermark(null);
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        Logging.d("RTCVideoProcessor", "setBeautySetting()");
        this.beautySetting = beautySetting;
        this.beautyDirty = true;
    }

    /**
     * Changes the incoming frame's own texture buffer instead of making a new frame, so later
     * sinks see the processed texture. With no beauty processor and no valid watermark, the frame
     * is left as it was.
     */
    private void processFrame(VideoFrame videoFrame) {
        VideoFrame.TextureBuffer texBuffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();
        int frameWidth = texBuffer.getWidth();
        int frameHeight = texBuffer.getHeight();
        int texId = texBuffer.getTextureId();

        if (this.beautyProcessor != null) {
            // The flag is cleared before the settings are applied, so a setting that arrives
            // during the apply marks it dirty again for the next frame.
            if (this.beautyDirty) {
                this.beautyDirty = false;
                applyBeautySetting(this.beautySetting);
            }
            // A change from 1280x720 to 640x480 resizes both the framebuffer and the beauty
            // processor once; frames of equal size skip this step.
            if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                // init frame buf for beauty in the mean time
                this.textureFrameBuffer.setSize(this.frameWidth, this.frameHeight);
                this.beautyProcessor.setSize(context.getApplicationContext(), this.frameWidth, this.frameHeight);
                Logging.d("RTCVideoProcessor", "texture for beauty " + this.textureFrameBuffer.getTextureId());
            }

            int textureId = this.textureFrameBuffer.getTextureId();
            // A zero texture ID means the framebuffer has no texture, and the frame then goes out
            // unprocessed.
            if (textureId == 0) {
                return;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.textureFrameBuffer.getFrameBufferId());
            // The beauty processor reads the original texture and is given textureId as its
            // output. The watermark is then blended on top while the same framebuffer is still
            // bound.
            this.beautyProcessor.process(texId, frameWidth, frameHeight, textureId);
            if (watermarkProcessor.hasWatermark()) {
                this.watermarkProcessor.drawWatermark(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(), videoFrame.getRotation(), texBuffer.getTransformMatrix());
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // Drains any pending GL error so that later checks do not report it.
            GLES20.glGetError();

            // From here on the frame refers to the processed 2D RGB texture instead of its
            // original texture.
            texBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
            texBuffer.setTextureId(textureId);
        } else if (this.watermarkProcessor.hasWatermark()) {
            if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                this.textureFrameBuffer.setSize(this.frameWidth, this.frameHeight);
            }

            int textureId = this.textureFrameBuffer.getTextureId();
            if (textureId == 0) {
                return;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.textureFrameBuffer.getFrameBufferId());
            // Wraps the source texture as OES with an identity matrix and a rotation of 0, so the
            // drawer does not apply the frame's own transform while copying it.
            TextureBufferImpl texBufferClone = new TextureBufferImpl(this.frameWidth, this.frameHeight,
                    VideoFrame.TextureBuffer.Type.OES, texBuffer.getTextureId(), new Matrix(),
                    new Handler(Looper.myLooper()), yuvConverter, null);
            VideoFrame newFrame = new VideoFrame(texBufferClone, 0, videoFrame.getTimestampNs());
            videoFrameDrawer.drawFrame(newFrame, glRectDrawer);
            this.watermarkProcessor.drawWatermark(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(), videoFrame.getRotation(), texBuffer.getTransformMatrix());
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glGetError();

            texBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
            texBuffer.setTextureId(textureId);
        }
    }

    /**
     * A null or disabled setting sends zeros, which turns every effect off. Whiten is capped at 1
     * and then halved, so 0.8 becomes 0.4 and 1.6 becomes 0.5. Redden and the beauty level pass
     * through unchanged.
     */
    private void applyBeautySetting(QNBeautySetting beautySetting) {
        float whiten = 0.0f;
        float redden = 0.0f;
        float beautyLevel = 0.0f;

        if (null != beautySetting && beautySetting.isEnabled()) {
            float value  =  beautySetting.getWhiten();

            if (value > 1.0) {
                value = 1.0f;
            }
            whiten = value/2.0f;
            redden = beautySetting.getRedden();
            beautyLevel = beautySetting.getBeautyLevel();
        }

        this.beautyProcessor.setWhiten(whiten);
        this.beautyProcessor.setRedden(redden);
        this.beautyProcessor.setBeautyLevel(beautyLevel);
    }
}
