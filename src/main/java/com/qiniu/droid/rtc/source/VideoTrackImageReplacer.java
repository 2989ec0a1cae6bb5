/*
 * Produces a replacement video stream from a still image at a fixed rate on the thread of a given
 * handler. setImage posts the image and its GL texture upload to the handler, then schedules
 * FrameDispatcher. FrameDispatcher wraps the texture in a TextureBufferImpl sized from frameState
 * and delivers frames to the observer set through postObserver. Their timestamps increase by
 * frameIntervalNs each time. updateFrameState is called directly with live camera frames. It sets
 * the size and the base timestamp, and marks the buffer dirty when the size changes so the buffer
 * is rebuilt. The handler runs posted tasks in posting order, and the GL calls need a current GL
 * context on that thread.
 */
package com.qiniu.droid.rtc.source;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.GlUtils;

import java.nio.ByteBuffer;

import org.webrtc.GlUtil;
import org.webrtc.Logging;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class VideoTrackImageReplacer {
    public interface FrameObserver {
        void deliverFrame(VideoFrame frame);
    }

    public class FrameState {
        /**
         * Set when the camera size changes; dispatchFrame then rebuilds textureBuffer and clears
         * it.
         */
        public boolean dirty;
        public int width;
        public int height;
        public long timestampNs;

        private FrameState() {
            dirty = false;
            width = 0;
            height = 0;
            timestampNs = 0;
        }
    }

    public class FrameDispatcher implements Runnable {

        private FrameDispatcher() {
        }

        @Override
        public void run() {
            if (observer != null && image != null) {
                dispatchFrame();
            }
            // Reschedules itself even when nothing was sent; only setImage(null) stops it. The
            // default interval is 100 ms.
            handler.postDelayed(this, frameIntervalNs / 1000000);
        }

        private void dispatchFrame() {
            // The buffer is built on first use and rebuilt after a size change; the old buffer is
            // released first.
            if (textureBuffer == null || frameState.dirty) {
                Logging.i(TAG, "texture buffer resolution " + frameState.width + "x" + frameState.height);
                if (textureBuffer != null) {
                    textureBuffer.release();
                }
                frameState.dirty = false;
                // The frame is given rotation 0 because width and height are already the rotated
                // camera size.
                textureBuffer = new TextureBufferImpl(frameState.width, frameState.height,
                        VideoFrame.TextureBuffer.Type.RGB, textureId, createTransform(),
                        new Handler(Looper.myLooper()), yuvConverter, null);
            }

            // Continues from the last camera timestamp. If the camera was last at 5,000,000,000
            // ns, the default interval gives 5,100,000,000, then 5,200,000,000 and so on.
            frameState.timestampNs += frameIntervalNs;
            VideoFrame frame = new VideoFrame(textureBuffer, 0, frameState.timestampNs);
            observer.deliverFrame(frame);
        }
    }


    private static final String TAG = "VideoTrackImageReplacer";
    public Handler handler;
    public int textureId;
    public QNImage image;
    public FrameState frameState = new FrameState();
    public VideoFrame.TextureBuffer textureBuffer;
    public YuvConverter yuvConverter = new YuvConverter();
    public long frameIntervalNs = 100000000; // default 10 fps
    public FrameObserver observer;
    public FrameDispatcher dispatcher = new FrameDispatcher();

    public VideoTrackImageReplacer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Runs only as a posted task from postObserver, so the observer changes on the handler thread
     * in order with dispatches.
     */
    private void setObserver(FrameObserver observer) {
        Logging.i(TAG, "setReplaceImageObserver");
        this.observer = observer;
    }

    public void updateFrameState(VideoFrame frame) {
        frameState.timestampNs = frame.getTimestampNs();
        if (!(frameState.width == frame.getRotatedWidth()
                && frameState.height == frame.getRotatedHeight())) {
            frameState.dirty = true;
        }
        frameState.width = frame.getRotatedWidth();
        frameState.height = frame.getRotatedHeight();
    }

    private void applyImage(QNImage image) {
        Logging.i(TAG, "setReplaceImage " + image);
        this.image = image;
    }

    private void uploadImage() {
        // Created once and reused; release deletes it and resets it to 0.
        if (textureId <= 0) {
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        // The bitmap is requested at the current frameState size, so the texture matches the
        // camera size at the time setImage was called.
        Bitmap bitmap = image.getImageBitmap(frameState.width, frameState.height);
        ByteBuffer buffer = DeviceUtils.bitmapToBuffer(bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GlUtils.checkGlError("upload image");
        // Scaling hands back the image's own bitmap when no resize is needed; that one stays.
        if (bitmap != image.mResourceBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        Logging.i(TAG, "texture " + textureId + " with resolution "
                + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    // Flips the texture vertically around its center
    private Matrix createTransform() {
        // These pre-operations add up to the mapping y to 1 - y in unit texture coordinates, so y
        // = 0 becomes 1 and x stays the same.
        Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(1f, -1f);
        matrix.preTranslate(-0.5f, -0.5f);
        return matrix;
    }

    public void setFrameRate(int fps) {
        if (fps <= 0) {
            return;
        }
        // Integer division is done first. For example, 30 fps gives 1000 / 30 = 33, so 33,000,000
        // ns. A dispatcher that is already scheduled keeps its old delay until it runs once.
        frameIntervalNs = 1000 / fps * 1000000;
    }

    public void postObserver(FrameObserver observer) {
        handler.post(() -> setObserver(observer));
    }

    public void setImage(QNImage image) {
        handler.post(() -> applyImage(image));
        // When the image is null, applyImage clears it on the handler thread and any pending
        // dispatch is cancelled.
        if (image == null) {
            handler.removeCallbacks(dispatcher);
        } else {
            handler.post(() -> uploadImage());
            // A dispatcher already scheduled for an earlier image is replaced, not doubled.
            handler.removeCallbacks(dispatcher);
            handler.postDelayed(dispatcher, frameIntervalNs / 1000000);
        }
    }

    public void release() {
        // Clears the image and stops dispatching; the texture is then deleted on the calling
        // thread.
        setImage(null);
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        yuvConverter.release();
        Logging.i(TAG, "release");
    }
}
