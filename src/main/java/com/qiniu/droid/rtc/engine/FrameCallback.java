package com.qiniu.droid.rtc.engine;

import org.webrtc.VideoFrame;

/**
 * Receives camera frames before they are sent; it may change them in place.
 */
public interface FrameCallback {
    void onStarted();

    void onStopped();

    /**
     * Runs for every camera frame before it is sent, so slow work here delays each frame.
     */
    void onFrame(VideoFrame frame);
}
