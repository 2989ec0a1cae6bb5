/*
 * Holds one track's statistics for one report: who and which track, network grade, video size and
 * frame rate, bitrates, packet loss rates and round-trip time, plus a map of extra named values.
 * toQosJsonObject turns the report into a small per-track JSON entry.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QNStatisticsReport {
    public String userId;
    public String trackId;
    public QNTrackKind trackKind;
    /**
     * Starts as INVALID until a grade is assigned.
     */
    public QNNetworkGrade networkGrade = QNNetworkGrade.INVALID;
    public int width;
    public int height;
    public int frameRate;
    public int audioBitrate;
    public int videoBitrate;
    public int audioPacketLostRate;
    public int videoPacketLostRate;
    public int rtt;
    public long messageTookTimeMs;
    /**
     * getExtraStats returns this live map itself, so callers add entries to it directly.
     */
    private final Map<String, Object> extraStats = new HashMap<>();

    public Map<String, Object> getExtraStats() {
        return extraStats;
    }

    /**
     * The per-track entry of the "tracks_qos" array that parseQosReports reads back.
     */
    public JSONObject toQosJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "track", trackId);
        // A null kind is written as null rather than failing on name().
        JsonUtils.put(json, "kind", trackKind == null ? null : trackKind.name().toLowerCase());
        JsonUtils.put(json, "rtt", rtt);
        // Only one loss rate is sent: video's for video tracks, audio's for every other case, a
        // null kind included.
        JsonUtils.put(json, "lostRate", (trackKind == QNTrackKind.VIDEO ? videoPacketLostRate : audioPacketLostRate));
        return json;
    }
}
