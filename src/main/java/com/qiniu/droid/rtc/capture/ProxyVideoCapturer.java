/*
 * Feeds externally produced video frames into a WebRTC capture pipeline: initialize stores the
 * observer, and deliverFrame passes each frame first to an optional sink and then to that
 * observer. The start, stop, format and dispose calls do nothing, so frames flow only when a
 * caller invokes deliverFrame after initialize.
 */
package com.qiniu.droid.rtc.capture;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ProxyVideoCapturer implements VideoCapturer {

    public CapturerObserver observer;
    public VideoSink sink;

    public ProxyVideoCapturer() {
    }

    /**
     * Call only after initialize has set observer; sink is optional and is skipped when null, so a
     * frame can reach the preview sink and the observer in that order.
     */
    public void deliverFrame(VideoFrame frame) {
        if (null != sink) {
            this.sink.onFrame(frame);
        }
        observer.onFrameCaptured(frame);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                           Context applicationContext,
                           CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {

    }

    @Override
    public void stopCapture() {

    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isScreencast() {
        return false;
    }

}
