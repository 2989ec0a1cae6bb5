/*
 * Abstract fluent builder for a track: each setter returns the builder so calls chain, and create
 * yields the QNTrackInfo. It covers source type, tag, master flag, bitrate, multi-stream, render
 * window, and the video encode and preview formats.
 */
package com.qiniu.droid.rtc;

public abstract class QNTrackInfoBuilder {
    public abstract QNTrackInfo create();

    public abstract QNTrackInfoBuilder enableMultiStream(boolean multiStream);

    public abstract QNTrackInfoBuilder setBitrate(int bitrate);

    public abstract QNTrackInfoBuilder setMaster(boolean master);

    public abstract QNTrackInfoBuilder setRenderWindow(QNSurfaceView renderWindow);

    public abstract QNTrackInfoBuilder setSourceType(QNSourceType sourceType);

    public abstract QNTrackInfoBuilder setTag(String tag);

    public abstract QNTrackInfoBuilder setVideoEncodeFormat(QNVideoFormat format);

    public abstract QNTrackInfoBuilder setVideoPreviewFormat(QNVideoFormat format);
}
