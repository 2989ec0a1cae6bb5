/*
 * Video source fed by the app rather than by a device: createCapturer supplies a proxy capturer.
 * inputVideoFrame wraps raw NV21 bytes in a frame and hands it to both the local preview and that
 * capturer. Frames are dropped with an error log until createCapturer has run, as startCapture
 * does.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.capture.ProxyVideoCapturer;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class ExternalVideoSource extends VideoSourceBase {

    public ProxyVideoCapturer externalCapturer;

    public ExternalVideoSource(Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super("VideoTrackImport", context, factory, eglContext);
    }

    @Override
    public VideoCapturer createCapturer() {
        if (externalCapturer == null) {
            externalCapturer = new ProxyVideoCapturer();
        }
        return externalCapturer;
    }

    @Override
    public void release(ReleaseOwner owner) {
        // The base release runs first, stopping capture and disposing the video source and helper
        // before the proxy capturer is disposed.
        super.release(owner);
        if (externalCapturer != null) {
            externalCapturer.dispose();
            externalCapturer = null;
        }
    }

    public void inputVideoFrame(byte[] data, int width, int height, int rotationDegree, long timeStampNs) {
        if (externalCapturer == null) {
            Logging.e("VideoTrackImport", "inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }

        if (data == null) {
            Logging.e("VideoTrackImport", "inputVideoFrame error : frame data can't be null!");
            return;
        }

        // The buffer wraps the caller's array with no release callback; width and height must
        // describe the NV21 layout of data.
        NV21Buffer nv21Buffer = new NV21Buffer(data, width, height, null);

        VideoFrame videoFrame = new VideoFrame(nv21Buffer,
                rotationDegree,
                timeStampNs);
        // The local preview gets the frame first, then the proxy capturer receives the same frame.
        deliverFrame(videoFrame);
        externalCapturer.deliverFrame(videoFrame);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_EXTERNAL;
    }
}
