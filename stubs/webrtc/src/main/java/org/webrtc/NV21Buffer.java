// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() { return data; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    /**
     * Runs the callback on every call; WebRTC counts retains first.
     */
    @Override public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
