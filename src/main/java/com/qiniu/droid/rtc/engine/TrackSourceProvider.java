/*
 * Hands out audio and video track sources by type, building each one from the stored context, EGL
 * context, peer connection factory and settings. Audio, camera and screen sources are cached in
 * sourcesByType, so repeated getSource calls for one type return the same object. External video
 * sources are made fresh on each call and kept in a list. destroy releases every tracked source
 * with ENGINE as owner and empties both collections, so later getSource calls build new sources.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.source.AudioTrackSource;
import com.qiniu.droid.rtc.source.CameraVideoTrack;
import com.qiniu.droid.rtc.source.ExternalVideoSource;
import com.qiniu.droid.rtc.source.MediaSourceBase;
import com.qiniu.droid.rtc.source.ScreenVideoSource;
import com.qiniu.droid.rtc.source.VideoSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

/**
 * 视频, 音频资源的提供与管理
 */

public class TrackSourceProvider {
    public Context context;
    public EglBase.Context eglContext;
    public PeerConnectionFactory factory;
    public QNRTCSetting setting;
    public final ErrorListener errorListener;

    /**
     * Holds at most one source per non-external type, and keeps each until destroy.
     */
    public HashMap<QNSourceType, MediaSourceBase> sourcesByType = new HashMap<>();
    /**
     * Holds every external source returned since the last destroy, so that destroy can release
     * them.
     */
    public List<MediaSourceBase> externalSources = new ArrayList<>();

    public TrackSourceProvider(Context context, EglBase.Context eglContext,
                        PeerConnectionFactory factory, QNRTCSetting setting,
                        ErrorListener errorListener) {
        this.context = context;
        this.eglContext = eglContext;
        this.factory = factory;
        this.setting = setting;
        this.errorListener = errorListener;
    }

    private EglBase.Context getEglContext() {
        return this.eglContext;
    }

    public MediaSourceBase getSource(QNSourceType type) {
        MediaSourceBase mediaSource;

        // 外部视频源不复用，每次新建
        if (type == QNSourceType.VIDEO_EXTERNAL) {
            mediaSource = createSource(type);
            externalSources.add(mediaSource);
            return mediaSource;
        }

        // A type present in the map is returned as stored, even if createSource returned null for
        // it.
        if (sourcesByType.containsKey(type)) {
            return sourcesByType.get(type);
        }
        mediaSource = createSource(type);
        sourcesByType.put(type, mediaSource);
        return mediaSource;
    }

    /**
     * Logs an error and returns null for any type outside the four handled cases. Camera sources
     * also get the error listener and the camera ID from settings.
     */
    private MediaSourceBase createSource(QNSourceType type) {
        MediaSourceBase mediaSource = null;
        switch (type) {
            case AUDIO:
                mediaSource = new AudioTrackSource(context, factory);
                break;
            case VIDEO_CAMERA:
                mediaSource = new CameraVideoTrack(context, factory,
                        errorListener, getEglContext(), setting.getCameraID());
                break;
            case VIDEO_SCREEN:
                mediaSource = new ScreenVideoSource(context, factory, getEglContext());
                break;
            case VIDEO_EXTERNAL:
                mediaSource = new ExternalVideoSource(context, factory, getEglContext());
                break;
            default:
                Logging.e("RTCMediaSourceManager", "unknown source type!");
                break;
        }
        // The shared-source flag on video sources follows the hardware codec setting. instanceof
        // is false for null and for audio sources, so those skip this step.
        if (mediaSource instanceof VideoSourceBase) {
            ((VideoSourceBase)mediaSource).setSharedSourceEnabled(setting.isHWCodecEnabled());
        }

        return mediaSource;
    }

    public void destroy() {
        Logging.d("RTCMediaSourceManager", "destroy()");
        for (MediaSourceBase source : sourcesByType.values()) {
            source.release(MediaSourceBase.ReleaseOwner.ENGINE);
        }
        // Clearing after release keeps later getSource calls from handing back sources that were
        // already released.
        sourcesByType.clear();
        for (MediaSourceBase source : externalSources) {
            source.release(MediaSourceBase.ReleaseOwner.ENGINE);
        }
        externalSources.clear();
    }
}
