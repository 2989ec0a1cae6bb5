/*
 * Carries one remote track's signalling data (version, offered profiles, chosen profile, RTP
 * parameters) together with the WebRTC media once it arrives, and wires that media to a render
 * window and to audio volume. The render window and the media can be set in either order: setTrack
 * attaches a window stored earlier, and attachWindow moves the sink from the old window to the new
 * one when video media is present. close detaches the window and drops the media. Static helpers
 * build the track lists sent in signalling requests, parse offered profile names, and turn WebRTC
 * stats into a QNStatisticsReport.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.event.Status;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.FrameDecryptorImpl;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RTCStats;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * A track another user publishes, and this user's subscription to it.
 */
public class RemoteTrackInfo extends TrackInfo implements Status, FrameDecryptorImpl.DecryptorObserver {
    private String versionId;
    /**
     * Starts as an empty list rather than null; setProfiles replaces the list object itself.
     */
    private List<QNTrackProfile> profiles = new ArrayList<>();
    private QNTrackProfile profile;
    private JSONObject rtpParams;
    private MediaStreamTrack track;
    private boolean closed;
    private QNAudioVolumeCallback audioVolumeCallback;
    private QNRemoteAudioPacketCallback audioPacketCallback;
    private QNRemoteAudioCallback audioCallback;

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setProfiles(List<QNTrackProfile> profiles) {
        this.profiles = profiles;
    }

    public void setProfile(QNTrackProfile profile) {
        this.profile = profile;
    }

    public void setRtpParams(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    /**
     * The media arrived; a render window set before is attached now.
     */
    public synchronized void setTrack(MediaStreamTrack track) {
        this.track = track;
        // The sink is added only for video media; for audio media a stored window is kept but not
        // used.
        if (renderWindow != null && track instanceof VideoTrack) {
            ((VideoTrack) track).addSink(renderWindow);
        }
    }

    @Override
    public void setRenderWindow(QNSurfaceView view) {
        attachWindow(view);
    }

    @Override
    public void setRenderWindow(QNTextureView view) {
        attachWindow(view);
    }

    /**
     * Synchronized like setTrack, so a window swap cannot interleave with the media being set.
     */
    private synchronized void attachWindow(VideoSink view) {
        if (track instanceof VideoTrack) {
            // The old sink is removed before the new one is added, so the previous window stops
            // getting frames; passing null only detaches.
            if (renderWindow != null) {
                ((VideoTrack) track).removeSink(renderWindow);
            }
            if (view != null) {
                ((VideoTrack) track).addSink(view);
            }
        }
        // Stored even when no video media is present yet, so setTrack can attach it when the media
        // arrives.
        renderWindow = view;
    }

    public void setAudioVolumeCallback(QNAudioVolumeCallback callback) {
        this.audioVolumeCallback = callback;
    }

    public void setAudioPacketCallback(QNRemoteAudioPacketCallback callback) {
        this.audioPacketCallback = callback;
    }

    public void setAudioCallback(QNRemoteAudioCallback callback) {
        this.audioCallback = callback;
    }

    public void setVolume(double volume) {
        // Takes effect only once audio media is set; a volume given earlier is not remembered.
        if (track instanceof AudioTrack) {
            ((AudioTrack) track).setVolume(volume);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Unsubscribed by this user.
     */
    public synchronized void close() {
        closed = true;
        // attachWindow(null) runs while the media is still referenced, so the sink is removed from
        // the video track before the reference is dropped.
        attachWindow(null);
        track = null;
    }

    /**
     * Unpublished by its owner.
     */
    public void closeByRemote() {
        close();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", trackId);
        if (profile != null) {
            // The enum name is sent lower-cased; parseProfiles upper-cases names to read them
            // back.
            JsonUtils.put(json, "profile", profile.name().toLowerCase());
        }
        return json;
    }

    public QNStatisticsReport buildReport(RTCStats trackStats, RTCStats rtpStats) {
        QNStatisticsReport report = new QNStatisticsReport();
        report.userId = userId;
        report.trackId = trackId;
        report.trackKind = kind;
        if (isVideo()) {
            // Stats members that are absent read as 0 through getLong, so a report taken before
            // any frame is decoded shows 0x0 at 0 fps.
            report.width = (int) getLong(trackStats.getMembers(), "frameWidth");
            report.height = (int) getLong(trackStats.getMembers(), "frameHeight");
            report.frameRate = (int) getLong(rtpStats.getMembers(), "framesPerSecond");
        }
        // Bytes received are recorded for audio and video tracks alike.
        report.getExtraStats().put("bytes_received", getLong(rtpStats.getMembers(), "bytesReceived"));
        return report;
    }

    public static JSONArray toJsonArray(Collection<RemoteTrackInfo> tracks) {
        return toJsonArray(tracks, false);
    }

    /**
     * With subscribe set, each entry also asks for its media ("status": true) and its chosen profile.
     */
    public static JSONArray toJsonArray(Collection<RemoteTrackInfo> tracks, boolean subscribe) {
        JSONArray array = new JSONArray();
        for (RemoteTrackInfo track : tracks) {
            JSONObject json = new JSONObject();
            JsonUtils.put(json, "trackid", track.trackId);
            // Without subscribe, each entry carries only its track id.
            if (subscribe) {
                JsonUtils.put(json, "status", true);
                if (track.profile != null) {
                    JsonUtils.put(json, "profile", track.profile.name().toLowerCase());
                }
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Unknown names are skipped.
     */
    public static List<QNTrackProfile> parseProfiles(JSONArray array) {
        List<QNTrackProfile> result = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // Names are upper-cased to match the enum constants; names valueOf rejects are
                // dropped by the catch below.
                result.add(QNTrackProfile.valueOf(array.optString(i).toUpperCase()));
            } catch (IllegalArgumentException e) {
                // not a profile this SDK knows
            }
        }
        return result;
    }
}
