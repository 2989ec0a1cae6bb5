/*
 * Wraps a local WebRTC track with its source and the publish settings the room needs, and writes
 * it as JSON for signalling and QoS. The constructor takes kind from the WebRTC track and starts
 * id at the local id; setId later replaces both id and the inherited trackId. mute and unmute
 * toggle the WebRTC track, and release closes it once and returns the source. buildReport turns
 * outbound stats into a QNStatisticsReport, remembering bytes and time for the next call.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.event.Status;
import com.qiniu.droid.rtc.source.MediaSourceBase;
import com.qiniu.droid.rtc.source.VideoSourceBase;
import com.qiniu.droid.rtc.track.EncodingProfile;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.FrameEncryptorImpl;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RTCStats;

/**
 * A track this user publishes. Its id is the local id until the server names it on publish; its key
 * stays the same for its whole life.
 */
public class MediaTrack extends TrackInfo implements Status, FrameEncryptorImpl.EncryptorObserver {
    /**
     * Random and fixed at construction; unlike id it never changes, so it stays a valid lookup key
     * after setId.
     */
    private final String key = UUID.randomUUID().toString();
    /**
     * Kept for the QoS JSON after id has changed.
     */
    private final String localId;
    /**
     * This class sets the inherited trackId only in setId.
     */
    private String id;
    private final MediaStreamTrack track;
    private final MediaSourceBase source;
    private boolean multiStreamEnabled;
    private int bitrate;
    /**
     * Set once by release and never cleared; a second release returns early.
     */
    private boolean closed;
    private final List<EncodingProfile> encodingProfiles = new ArrayList<>();
    private QNLocalAudioPacketCallback audioPacketCallback;
    /**
     * Byte count and stats timestamp from the previous buildReport, used to take the bitrate over
     * the interval; 0 until the first report.
     */
    private long lastBytes;
    private long lastTimestampUs;

    public MediaTrack(String localId, MediaStreamTrack track, MediaSourceBase source) {
        this.localId = localId;
        this.id = localId;
        this.track = track;
        this.source = source;
        // Any kind other than the WebRTC audio kind counts as video.
        this.kind = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind()) ? QNTrackKind.AUDIO : QNTrackKind.VIDEO;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    /**
     * Takes the id the server gave the track on publish.
     */
    public void setId(String id) {
        this.id = id;
        // Keeps id and the inherited trackId in step; localId and key are left as they were.
        this.trackId = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public MediaSourceBase getSource() {
        return source;
    }

    /**
     * The WebRTC track's own id, neither the local id nor the server id.
     */
    public String getTrackIdentifier() {
        return track.id();
    }

    public void setMultiStreamEnabled(boolean enabled) {
        this.multiStreamEnabled = enabled;
    }

    /**
     * Simulcast here is just the multi-stream flag.
     */
    public boolean isSimulcast() {
        return multiStreamEnabled;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The int setting widened to long; 0 means no bitrate was set.
     */
    public long getBitrate() {
        return bitrate;
    }

    /**
     * Null when no bitrate is set, which leaves the encoder's own limit.
     */
    public Integer getMaxBitrate() {
        return bitrate > 0 ? bitrate : null;
    }

    public void addEncodingProfile(EncodingProfile profile) {
        encodingProfiles.add(profile);
    }

    public void setAudioPacketCallback(QNLocalAudioPacketCallback callback) {
        this.audioPacketCallback = callback;
    }

    /**
     * Applies the requested mute state to the media; isLocalMuted tells what is applied.
     */
    public void mute() {
        // Only disables the WebRTC track; the inherited muted flag that the JSON reports is left
        // unchanged.
        track.setEnabled(false);
    }

    public void unmute() {
        track.setEnabled(true);
    }

    public boolean isLocalMuted() {
        // Once closed this returns false without reading the disposed track, since && stops at
        // !closed.
        return !closed && !track.enabled();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Releases the source only when the track is the source's owner, as the source decides.
     */
    public void release() {
        if (closed) {
            return;
        }
        // Marked closed first, so a second call returns early even if the release below throws.
        closed = true;
        source.release(MediaSourceBase.ReleaseOwner.PRODUCER);
        track.dispose();
    }

    @Override
    public void setRenderWindow(QNSurfaceView view) {
        super.setRenderWindow(view);
        // Only video sources receive the view; for an audio track only the inherited setter runs.
        if (source instanceof VideoSourceBase) {
            ((VideoSourceBase) source).setRenderView(view);
        }
    }

    public JSONObject toPublishJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "localid", id);
        JsonUtils.put(json, "master", master);
        // kind and profiles go out as lowercase enum names, such as video or high.
        JsonUtils.put(json, "kind", kind.name().toLowerCase());
        JsonUtils.put(json, "tag", tag);
        JsonUtils.put(json, "muted", muted);
        // maxbitrate is left out when no bitrate is set, matching getMaxBitrate.
        if (bitrate > 0) {
            JsonUtils.put(json, "maxbitrate", bitrate);
        }
        // profiles appears only when at least one encoding profile was added, in the order they
        // were added.
        if (!encodingProfiles.isEmpty()) {
            JSONArray profiles = new JSONArray();
            for (EncodingProfile profile : encodingProfiles) {
                profiles.put(profile.profile.name().toLowerCase());
            }
            JsonUtils.put(json, "profiles", profiles);
        }
        return json;
    }

    public JSONObject toUnpublishJson() {
        JSONObject json = new JSONObject();
        // Uses the inherited trackId, which setId sets to the server id.
        JsonUtils.put(json, "trackid", trackId);
        return json;
    }

    public JSONObject toMuteJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", trackId);
        JsonUtils.put(json, "muted", muted);
        return json;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Carries both the current trackId and the original localId, so QoS events can be matched
        // across publish.
        JsonUtils.put(json, "track_id", trackId);
        JsonUtils.put(json, "local_id", localId);
        JsonUtils.put(json, "kind", kind.name().toLowerCase());
        JsonUtils.put(json, "master", master);
        JsonUtils.put(json, "muted", muted);
        return json;
    }

    /**
     * From the track's and its outbound RTP stats; the bitrate is taken over the time since the
     * previous report, so the first report gives 0.
     */
    public QNStatisticsReport buildReport(RTCStats trackStats, RTCStats rtpStats) {
        QNStatisticsReport report = new QNStatisticsReport();
        report.userId = userId;
        report.trackId = trackId;
        report.trackKind = kind;
        // bytesSent is cumulative for the RTP stream; the bitrate comes from the change between
        // two reports.
        long bytes = getLong(rtpStats.getMembers(), "bytesSent");
        // The stats timestamp is a double in microseconds, truncated to long here.
        long timestampUs = (long) rtpStats.getTimestampUs();
        // Example: 125000 more bytes over 1000000 us gives 125000 * 8 * 1000000 / 1000000 =
        // 1000000 bps. A first call, or a timestamp no newer than the last, gives 0.
        int bps = lastTimestampUs > 0 && timestampUs > lastTimestampUs
                ? (int) ((bytes - lastBytes) * 8 * 1000000 / (timestampUs - lastTimestampUs)) : 0;
        // Stored even when bps is 0, so the next report measures from here.
        lastBytes = bytes;
        lastTimestampUs = timestampUs;
        if (isVideo()) {
            report.videoBitrate = bps;
            // Size comes from track stats, frame rate from RTP stats.
            report.width = (int) getLong(trackStats.getMembers(), "frameWidth");
            report.height = (int) getLong(trackStats.getMembers(), "frameHeight");
            report.frameRate = (int) getLong(rtpStats.getMembers(), "framesPerSecond");
        } else {
            report.audioBitrate = bps;
        }
        // The cumulative byte count also goes into extra stats, for both kinds.
        report.getExtraStats().put("bytes_sent", bytes);
        return report;
    }
}
