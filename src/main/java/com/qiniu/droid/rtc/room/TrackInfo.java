package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;

import java.util.List;
import java.util.Map;

import org.webrtc.VideoSink;

/**
 * A track as the room's signalling describes it; local and remote tracks build on it.
 */
public class TrackInfo extends QNTrackInfo {
    /**
     * Here the view is only stored; RemoteTrackInfo also attaches it to its video track.
     */
    public VideoSink renderWindow;

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setPlayerId(String playerId) {
        this.userId = playerId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setKind(QNTrackKind kind) {
        this.kind = kind;
    }

    public void setRenderWindow(QNSurfaceView view) {
        renderWindow = view;
    }

    public void setRenderWindow(QNTextureView view) {
        renderWindow = view;
    }

    /**
     * The entry of tracks with the same track id, or null.
     */
    public static TrackInfo findTrack(List<TrackInfo> tracks, QNTrackInfo track) {
        for (TrackInfo info : tracks) {
            // Entries without an id never match, and a track with a null id matches nothing.
            if (info.getTrackId() != null && info.getTrackId().equals(track.getTrackId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Stats members: a missing or non-string value gives null.
     */
    public static String getString(Map<String, Object> members, String key) {
        Object value = members.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Stats members: a missing or non-numeric value gives 0.
     */
    public static long getLong(Map<String, Object> members, String key) {
        Object value = members.get(key);
        // Fractional values are truncated, for example 29.97 gives 29.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Tracks are the same track when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Two entries with null ids are equal only when they are the same object; hashCode gives 0
        // for both, which keeps the contract.
        return o == this || o instanceof TrackInfo && trackId != null && trackId.equals(((TrackInfo) o).trackId);
    }

    @Override
    public int hashCode() {
        return trackId == null ? 0 : trackId.hashCode();
    }
}
