package com.qiniu.droid.rtc.renderer.proxy;

import com.qiniu.droid.rtc.QNSurfaceView;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Hands frames to the current view; the view can change or go away while frames arrive.
 */
public class RendererProxy implements VideoSink {
    private QNSurfaceView surfaceView;

    public synchronized void setSurfaceView(QNSurfaceView view) {
        surfaceView = view;
    }

    /**
     * Applies to the current view only. A view set later does not inherit the mirror setting.
     */
    public synchronized void setMirror(boolean mirror) {
        if (surfaceView != null) {
            surfaceView.setMirror(mirror);
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (surfaceView != null) {
            surfaceView.onFrame(frame);
        }
    }
}
