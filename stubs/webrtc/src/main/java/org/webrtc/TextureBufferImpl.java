// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private Type type;
    private int id;
    private final Matrix transformMatrix;
    private final Runnable releaseCallback;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.releaseCallback = releaseCallback;
    }

    @Override public Type getType() { return type; }

    @Override public int getTextureId() { return id; }

    @Override public void setTextureId(int textureId) { id = textureId; }

    @Override public void setType(Type type) { this.type = type; }

    @Override public Matrix getTransformMatrix() { return transformMatrix; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    /**
     * Runs the callback on every call, with no reference count; WebRTC's buffer runs it only when
     * the count reaches zero.
     */
    @Override public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
