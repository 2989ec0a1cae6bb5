// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private int width;
    private int height;

    public GlTextureFrameBuffer(int pixelFormat) { this.pixelFormat = pixelFormat; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameBufferId() { return 0; }

    public int getTextureId() { return 0; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void release() { }
}
