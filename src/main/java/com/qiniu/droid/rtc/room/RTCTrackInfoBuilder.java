/*
 * Builds a local media track from options collected through chained setters, falling back to the
 * shared QNRTCSetting for anything left unset. The setters only store values; all the work happens
 * in create(). create() looks up a media source for the chosen source type and, for video sources,
 * starts capture and sets the encode format. It then asks the room to make the local track and
 * applies the tag, master flag, multi-stream flag, bitrate and render window to it.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.engine.RtcEngineImpl;
import com.qiniu.droid.rtc.engine.TrackSourceProvider;
import com.qiniu.droid.rtc.source.MediaSourceBase;
import com.qiniu.droid.rtc.source.VideoSourceBase;

import org.webrtc.Logging;

public class RTCTrackInfoBuilder extends QNTrackInfoBuilder {
    public QNSurfaceView renderWindow;
    public QNVideoFormat previewFormat;
    public QNVideoFormat encodeFormat;
    public QNSourceType sourceType;
    public String tag;
    public boolean master;
    public boolean multiStream;
    public int bitrate;
    public RtcRoom trackFactory;
    public RtcEngineImpl rtcEngine;
    public QNRTCSetting setting;
    public TrackSourceProvider sourceProvider;

    public RTCTrackInfoBuilder(RtcEngineImpl rtcEngine, QNRTCSetting setting,
                        TrackSourceProvider sourceProvider, RtcRoom trackFactory) {
        this.rtcEngine = rtcEngine;
        this.setting = setting;
        this.sourceProvider = sourceProvider;
        this.trackFactory = trackFactory;
    }

    /**
     * Returns null in three cases: no source type was set, the provider has no source for that
     * type, or the room returns no track. Video capture is started before the track exists, so a
     * later null from createLocalTrack still leaves capture running.
     */
    @Override
    public QNTrackInfo create() {
        MediaTrack track;
        if (sourceType == null) {
            Logging.w("RTCTrackInfoBuilder", "invalidate source type");
            return null;
        }
        MediaSourceBase trackSource = sourceProvider.getSource(sourceType);
        if (trackSource == null) {
            Logging.w("RTCTrackInfoBuilder", "can't find track source for " + sourceType.name());
            return null;
        }
        if (trackSource instanceof VideoSourceBase) {
            // The builder's own preview format wins; otherwise the setting's preview format is
            // used, so capture always starts with some format.
            if (previewFormat != null) {
                ((VideoSourceBase)(trackSource)).startCapture(previewFormat);
            } else {
                ((VideoSourceBase)(trackSource)).startCapture(setting.getVideoPreviewFormat());
            }
            // Only VIDEO_CAMERA falls back to the setting's encode format. Other video sources
            // keep whatever format the source already has when no encode format was given.
            if (encodeFormat != null) {
                ((VideoSourceBase)trackSource).setVideoFormat(encodeFormat);
            } else if (QNSourceType.VIDEO_CAMERA.equals(sourceType)) {
                ((VideoSourceBase)trackSource).setVideoFormat(setting.getVideoEncodeFormat());
            }
        }
        track = trackFactory.createLocalTrack(trackSource);
        if (track != null) {
            track.setTag(tag);
            track.setMaster(master);
            track.setMultiStreamEnabled(multiStream);
            // The first positive value wins. For example, with builder bitrate 0, type
            // VIDEO_CAMERA and a setting video bitrate of 800000, the track gets 800000. If no
            // level is positive, setBitrate is never called.
            if (bitrate > 0) {
                track.setBitrate(bitrate);
            } else if (QNSourceType.VIDEO_CAMERA.equals(sourceType) && setting.getVideoBitrate() > 0) {
                track.setBitrate(setting.getVideoBitrate());
            } else if (QNSourceType.AUDIO.equals(sourceType) && setting.getAudioBitrate() > 0) {
                track.setBitrate(setting.getAudioBitrate());
            }
            // The window is bound through the engine, not the track, and only when one was
            // supplied.
            if (renderWindow != null) {
                rtcEngine.setRenderWindow(track, renderWindow);
            }
        }
        return track;
    }

    /**
     * Each setter overwrites the previous value and returns this same builder, so calls can be
     * chained in any order before create().
     */
    @Override
    public QNTrackInfoBuilder enableMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setMaster(boolean master) {
        this.master = master;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setRenderWindow(QNSurfaceView renderWindow) {
        this.renderWindow = renderWindow;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setSourceType(QNSourceType sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setVideoEncodeFormat(QNVideoFormat format) {
        this.encodeFormat = format;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setVideoPreviewFormat(QNVideoFormat format) {
        this.previewFormat = format;
        return this;
    }
}
