/*
 * Screen-sharing video source whose capturer comes from ScreenCaptureHelper. The capturer is
 * created only when screen capture is supported and is then cached until release.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.screen.ScreenCaptureHelper;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public class ScreenVideoSource extends VideoSourceBase {

    public VideoCapturer screenCapturer;

    public ScreenVideoSource(Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super("VideoTrackScreen", context, factory, eglContext);
    }

    @Override
    public VideoCapturer createCapturer() {
        if (screenCapturer != null) {
            return screenCapturer;
        }
        // When screen capture is unsupported, null is returned and startCapture in the base class
        // logs a failure without starting.
        if (QNScreenCaptureUtil.isScreenCaptureSupported()) {
            screenCapturer = ScreenCaptureHelper.createCapturer();
        }
        return screenCapturer;
    }

    @Override
    public void release(ReleaseOwner owner) {
        // The base release stops capture and frees the source and helper before the capturer
        // itself is disposed.
        super.release(owner);
        if (screenCapturer != null) {
            screenCapturer.dispose();
            screenCapturer = null;
        }
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_SCREEN;
    }
}
