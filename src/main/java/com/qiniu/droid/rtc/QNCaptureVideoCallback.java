/*
 * Capture hooks set through setCaptureVideoCallBack. onCaptureOpened receives the offered sizes
 * and fpsRanges and must return an int array.
 */
package com.qiniu.droid.rtc;

import org.webrtc.Size;
import org.webrtc.VideoFrame;

import java.util.List;

public interface QNCaptureVideoCallback {
    void onCaptureStarted();

    void onCaptureStopped();

    void onPreviewFrame(byte[] data, int width, int height, int rotation, int fmt, long timestampNs);

    int[] onCaptureOpened(List<Size> sizes, List<Integer> fpsRanges);

    void onRenderingFrame(VideoFrame.TextureBuffer textureBuffer, long timestampNs);
}
