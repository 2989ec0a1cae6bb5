/*
 * Turns SDK activity into QoS events: websocket connects, signalling, room state changes, track
 * operations, merge and forward jobs, and media statistics. Most report methods build an EventItem
 * of one RtcEvent type, copy the relevant values into its params map under fixed snake_case keys,
 * and hand it to the shared EventUploader through addEvent. init must run first: it initialises
 * the uploader with the application context and creates the random session id that the init and
 * uninit events carry as "id". The only other state kept here is the last reported room state,
 * used to suppress repeated room state events.
 */
package com.qiniu.droid.rtc.event;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.util.CpuUsage;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import signal.net.websocket.client.WebsocketConnector;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QosManager {
    /**
     * Created once in the constructor and the single destination of every event and of the user
     * and session info.
     */
    public final EventUploader uploader;
    public static QosManager instance;

    /**
     * Set by init and sent as "id" in the init and uninit events. setSessionId does not change it.
     */
    public String sessionId;
    /**
     * Last room state reported. It starts at -1, so the first reportRoomStateChanged call with any
     * other state is sent.
     */
    public int roomState;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized QosManager getInstance() {
        if (instance == null) {
            instance = new QosManager();
        }
        return instance;
    }

    public QosManager() {
        this.uploader = new EventUploader("QosManagerV2", "https://pili-rtc-qos.qiniuapi.com", "/v1/rtcevent", "qn_qos_2.log", 10, 30);
        this.roomState = -1;
    }

    /**
     * uploader.init must precede reportInit because reportInit queues its event through the
     * uploader. The session id is regenerated on each call, so a second init produces a new id and
     * another init event.
     */
    public void init(Context appContext) {
        uploader.init(appContext, "2.0");

        sessionId = String.valueOf(DeviceUtils.randomAbsLong());
        reportInit();
    }

    private String getSessionId() {
        return sessionId;
    }

    /**
     * Records whether the default DNS setting is on, read from QNRTCEnv when init runs.
     */
    private void reportInit() {
        EventItem event = new EventItem(RtcEvent.EVENT_INIT);
        event.params.put("id", getSessionId());
        event.params.put("default_happy_dns", QNRTCEnv.isUseDefaultHappyDns());
        uploader.addEvent(event);
    }

    /**
     * Carries the id created by init. It is null if init was never called.
     */
    public void reportUninit() {
        EventItem event = new EventItem(RtcEvent.EVENT_UNINIT);
        event.params.put("id", getSessionId());
        uploader.addEvent(event);
    }

    public void setUserInfo(String userId, String roomName, String appId) {
        uploader.setUserInfo(userId, roomName, appId);
    }

    /**
     * A null or empty id is replaced by the current epoch milliseconds as a decimal string. The
     * value goes only to the uploader and leaves the sessionId field unchanged.
     */
    public void setSessionId(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = Long.toString(System.currentTimeMillis());
        }
        uploader.setSessionId(sessionId);
    }

    /**
     * A null socketNodeInfo is sent as an empty string. The other fields are copied as they are.
     */
    public void reportWebsocketConnect(WebsocketConnector.ConnectResult result) {
        EventItem connectEvent = new EventItem(RtcEvent.EVENT_WEBSOCKET_CONNECT);
        connectEvent.params.put("happy_dns_resolve_time", result.happyDnsResolveTime);
        connectEvent.params.put("happy_dns_take_effect", result.happyDnsTakeEffect);
        connectEvent.params.put("socket_connect_time", result.socketConnectTime);
        connectEvent.params.put("socket_connect_success", result.socketConnectSuccess);
        connectEvent.params.put("socket_node_info", result.socketNodeInfo == null ? "" : result.socketNodeInfo);
        uploader.addEvent(connectEvent);
    }

    public void reportWebsocketHandshake(long connectTake, boolean isSuccess) {
        EventItem handshakeEvent = new EventItem(RtcEvent.EVENT_WEBSOCKET_HANDSHAKE);
        handshakeEvent.params.put("socket_handshake_time", connectTake);
        handshakeEvent.params.put("socket_handshake_success", isSuccess);
        uploader.addEvent(handshakeEvent);
    }

    /**
     * The finish time is taken now, so auth_take_time is the time elapsed since startTimeMs. No
     * room token is passed, so room_token is left out and userToken goes under access_token.
     */
    public void reportSignalAuth(long startTimeMs, OperationResult result, String userToken) {
        EventItem signalAuthEvent = new EventItem(RtcEvent.EVENT_SIGNAL_AUTH);
        fillAuthEvent(signalAuthEvent, startTimeMs, System.currentTimeMillis(), result, null, userToken);
        uploader.addEvent(signalAuthEvent);
    }

    /**
     * this.roomState is updated only after the event is queued. For example, from -1 a call with 2
     * is sent and stored, and a second call with 2 returns early whatever code or reason it
     * carries.
     */
    public void reportRoomStateChanged(int roomState, int code, String reason) {
        // Only report when the room state actually changes
        if (roomState == this.roomState) {
            return;
        }
        EventItem roomStateChangedEvent = new EventItem(RtcEvent.EVENT_ROOM_STATE_CHANGED);
        roomStateChangedEvent.params.put("room_state", roomState);
        roomStateChangedEvent.params.put("state_change_code", code);
        roomStateChangedEvent.params.put("state_change_reason", reason == null ? "" : reason);
        uploader.addEvent(roomStateChangedEvent);
        this.roomState = roomState;
    }

    /**
     * Token and user data are copied as given, with no null check.
     */
    public void reportJoinRoom(String token, String userData) {
        EventItem joinRoomEvent = new EventItem(RtcEvent.EVENT_JOIN_ROOM);
        joinRoomEvent.params.put("room_token", token);
        joinRoomEvent.params.put("user_data", userData);
        uploader.addEvent(joinRoomEvent);
    }

    /**
     * signal_take_time is endTime minus startTime, so 1000 and 1250 give 250. A null track list
     * leaves the tracks key out, whereas toJsonArray alone would give an empty array.
     */
    public void reportPublishPc(long startTime, long endTime, List<? extends Status> publishTracks, OperationResult result,
                                JSONObject json) {
        EventItem publishEvent = new EventItem(RtcEvent.EVENT_PUBLISH_PC, result);
        publishEvent.params.put("signal_take_time", endTime - startTime);

        if (json != null) {
            // optString yields an empty string when iceCandidate has no ip.
            String upStreamIp = json.optJSONObject("iceCandidate").optString("ip");
            publishEvent.params.put("up_stream_ip", upStreamIp);
        }
        if (publishTracks != null) {
            publishEvent.params.put("tracks", toJsonArray(publishTracks));
        }
        uploader.addEvent(publishEvent);
    }

    public void reportIceConnectionState(boolean isPublish, int state, String stateStr, String trackId) {
        EventItem stunEvent = new EventItem(RtcEvent.EVENT_ICE_CONNECTION_STATE);
        // pc_type is 0 for the publishing connection and 1 for a subscribing one.
        stunEvent.params.put("pc_type", isPublish ? 0 : 1);
        stunEvent.params.put("state", state);
        stunEvent.params.put("state_name", stateStr);
        stunEvent.params.put("id", trackId);
        uploader.addEvent(stunEvent);
    }

    public void reportSubscribePc(long startTime, long endTime, OperationResult result, JSONObject json) {
        EventItem subscribePc = new EventItem(RtcEvent.EVENT_SUBSCRIBE_PC, result);
        subscribePc.params.put("signal_take_time", endTime - startTime);
        if (json != null) {
            subscribePc.params.put("down_stream_ip", json.optJSONObject("iceCandidate").optString("ip"));
        }
        uploader.addEvent(subscribePc);
    }

    /**
     * Each entry of the response's tracks array is rewritten with the keys track_id, status and
     * profile. A missing status becomes false, and a missing trackid or profile becomes an empty
     * string.
     */
    public void reportSubscribeTracks(long startTime, long endTime, OperationResult result, JSONObject json) {
        EventItem subscribeEvent = new EventItem(RtcEvent.EVENT_SUBSCRIBE_TRACKS, result);
        subscribeEvent.params.put("signal_take_time", endTime - startTime);
        if (json != null) {
            JSONArray array = new JSONArray();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject trackJson = new JSONObject();
                JSONObject track = tracks.optJSONObject(i);

                JsonUtils.put(trackJson, "track_id", track.optString("trackid"));
                JsonUtils.put(trackJson, "status", track.optBoolean("status"));
                JsonUtils.put(trackJson, "profile", track.optString("profile"));
                array.put(trackJson);
            }
            subscribeEvent.params.put("tracks", array);
        }
        uploader.addEvent(subscribeEvent);
    }

    public void reportDeviceChanged(boolean isLocal, int state) {
        EventItem deviceEvent = new EventItem(RtcEvent.EVENT_DEVICE_CHANGED);
        // pc_type is 0 for a local device and 1 for a remote one, the same encoding as in
        // reportIceConnectionState.
        deviceEvent.params.put("pc_type", isLocal ? 0 : 1);
        deviceEvent.params.put("state", state);
        uploader.addEvent(deviceEvent);
    }

    public void reportSdkError(int errorCode, String errorMsg) {
        EventItem errorEvent = new EventItem(RtcEvent.EVENT_SDK_ERROR);
        errorEvent.params.put("error_code", errorCode);
        errorEvent.params.put("error_msg", errorMsg);
        uploader.addEvent(errorEvent);
    }

    /**
     * This and the two stall reports share the abnormal-disconnect event type and are told apart
     * only by event_reason.
     */
    public void reportWebsocketError(String tip) {
        EventItem socketErrorEvent = new EventItem(RtcEvent.EVENT_ABNORMAL_DISCONNECT);
        socketErrorEvent.params.put("event_reason", "websocket_error");
        socketErrorEvent.params.put("event_description", tip);
        uploader.addEvent(socketErrorEvent);
    }

    public void reportDefaultSetting(JSONObject param) {
        EventItem defaultSetting = new EventItem(RtcEvent.EVENT_DEFAULT_SETTING);
        defaultSetting.params.put("setting", param);
        uploader.addEvent(defaultSetting);
    }

    /**
     * Unlike the other signal timings, signal_take_time here is the current time minus finishTime,
     * so a finishTime of 5000 read at 5300 gives 300.
     */
    public void reportKickoutUser(String userId, long finishTime, OperationResult result) {
        EventItem kickoutEvent = new EventItem(RtcEvent.EVENT_KICKOUT_USER, result);
        kickoutEvent.params.put("user_id", userId);
        kickoutEvent.params.put("signal_take_time", System.currentTimeMillis() - finishTime);
        uploader.addEvent(kickoutEvent);
    }

    public void reportLeaveRoom(int code) {
        EventItem leaveRoomEvent = new EventItem(RtcEvent.EVENT_LEAVE_ROOM);
        leaveRoomEvent.params.put("leave_reason_code", code);
        uploader.addEvent(leaveRoomEvent);
    }

    public void reportLocalMediaStall() {
        EventItem localStallEvent = new EventItem(RtcEvent.EVENT_ABNORMAL_DISCONNECT);
        localStallEvent.params.put("event_reason", "on-pubpc-restart-notify");
        localStallEvent.params.put("event_description", "local media stream sends no data for a long time");
        uploader.addEvent(localStallEvent);
    }

    public void reportRemoteMediaStall() {
        EventItem remoteStallEvent = new EventItem(RtcEvent.EVENT_ABNORMAL_DISCONNECT);
        remoteStallEvent.params.put("event_reason", "on-subpc-restart-notify");
        remoteStallEvent.params.put("event_description", "remote media stream sends no data for a long time");
        uploader.addEvent(remoteStallEvent);
    }

    /**
     * toJsonArray turns a null list into an empty array, so tracks is always present here, as in
     * the unpublish, unsubscribe and mute reports.
     */
    public void reportPublishTracks(long startTime, long endTime, List<? extends Status> tracks, OperationResult result) {
        EventItem publishEvent = new EventItem(RtcEvent.EVENT_PUBLISH_TRACKS, result);
        publishEvent.params.put("signal_take_time", endTime - startTime);
        publishEvent.params.put("tracks", toJsonArray(tracks));
        uploader.addEvent(publishEvent);
    }

    public void reportUnpublishTracks(long startTime, long endTime, List<? extends Status> tracks, OperationResult result) {
        EventItem unpublishEvent = new EventItem(RtcEvent.EVENT_UNPUBLISH_TRACKS, result);
        unpublishEvent.params.put("tracks", toJsonArray(tracks));
        unpublishEvent.params.put("signal_take_time", endTime - startTime);
        uploader.addEvent(unpublishEvent);
    }

    /**
     * A null JSON object still sends the event, only without track_id and profile.
     */
    public void reportProfileChangeNotify(JSONObject jsonObject) {
        EventItem profileChangeEvent = new EventItem(RtcEvent.EVENT_PROFILE_CHANGE_NOTIFY);
        if (jsonObject != null) {
            profileChangeEvent.params.put("track_id", jsonObject.optString("trackid"));
            profileChangeEvent.params.put("profile", jsonObject.optString("profile"));
        }
        uploader.addEvent(profileChangeEvent);
    }

    public void reportUnsubscribeTracks(long startTime, long endTime, List<? extends Status> tracks, OperationResult result) {
        EventItem unSubEvent = new EventItem(RtcEvent.EVENT_UNSUBSCRIBE_TRACKS, result);
        unSubEvent.params.put("tracks", toJsonArray(tracks));
        unSubEvent.params.put("signal_take_time", endTime - startTime);
        uploader.addEvent(unSubEvent);
    }

    public void reportMuteTracks(long startTime, long endTime, List<? extends Status> tracks, OperationResult result) {
        EventItem muteEvent = new EventItem(RtcEvent.EVENT_MUTE_TRACKS, result);
        muteEvent.params.put("tracks", toJsonArray(tracks));
        muteEvent.params.put("signal_take_time", endTime - startTime);
        uploader.addEvent(muteEvent);
    }

    public void reportFirstFrameDecoded(String trackId) {
        EventItem firstFrameDecodedEvent = new EventItem(RtcEvent.EVENT_FIRST_FRAME_DECODED);
        firstFrameDecodedEvent.params.put("track_id", trackId);
        uploader.addEvent(firstFrameDecodedEvent);
    }

    /**
     * Builds the same track_id, status and profile entries as reportSubscribeTracks, under a
     * different event type.
     */
    public void reportSubProfile(long startTime, long endTime, OperationResult result, JSONObject json) {
        EventItem trackStatusEvent = new EventItem(RtcEvent.EVENT_SUB_PROFILE, result);
        trackStatusEvent.params.put("signal_take_time", endTime - startTime);

        if (json != null) {
            JSONArray array = new JSONArray();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject trackJson = new JSONObject();
                JSONObject track = tracks.optJSONObject(i);

                JsonUtils.put(trackJson, "track_id", track.optString("trackid"));
                JsonUtils.put(trackJson, "status", track.optBoolean("status"));
                JsonUtils.put(trackJson, "profile", track.optString("profile"));
                array.put(trackJson);
            }
            trackStatusEvent.params.put("tracks", array);
        }
        uploader.addEvent(trackStatusEvent);
    }

    public void reportStatistics(int periodMs) {
        EventItem statisticsEvent = new EventItem(RtcEvent.EVENT_STATISTICS);
        statisticsEvent.params.put("period_ms", periodMs);
        uploader.addEvent(statisticsEvent);
    }

    /**
     * A null report is dropped without an event. CPU load is sampled at call time, and one report
     * becomes a track_stats array with a single element.
     */
    public void reportMediaStatistics(QNStatisticsReport report) {
        if (report == null) {
            return;
        }
        EventItem event = new EventItem(RtcEvent.EVENT_MEDIA_STATISTICS);
        event.params.put("cpu_loading", CpuUsage.getCpuLoading());

        JSONArray trackArray = new JSONArray();
        // The track kind picks which bitrate and packet loss fields are sent, so an audio track
        // reports audioBitrate under bps.
        boolean isVideo = report.trackKind == QNTrackKind.VIDEO;
        JSONObject track = new JSONObject();
        JsonUtils.put(track, "track_id", report.trackId);
        JsonUtils.put(track, "kind", report.trackKind);
        JsonUtils.put(track, "framerate", report.frameRate);
        JsonUtils.put(track, "bps", isVideo ? report.videoBitrate : report.audioBitrate);
        JsonUtils.put(track, "packet_lost_rate", isVideo ? report.videoPacketLostRate : report.audioPacketLostRate);
        JsonUtils.put(track, "rtt", report.rtt);
        JsonUtils.put(track, "rtc_message_took", report.messageTookTimeMs);

        JSONObject extra = new JSONObject();
        Map<String, Object> extraStats = report.getExtraStats();
        // Video extras include the nack, fir and pli counts as stored, without defaults. Frame
        // counts and encoder data are also added, defaulting to 0 or an empty string, and
        // encode_avg_ms is read from the encode_avg_time entry.
        if (isVideo) {
            JsonUtils.put(extra, "nack_count", extraStats.get("nack_count"));
            JsonUtils.put(extra, "fir_count", extraStats.get("fir_count"));
            JsonUtils.put(extra, "pli_count", extraStats.get("pli_count"));
            JsonUtils.put(extra, "width", report.width);
            JsonUtils.put(extra, "height", report.height);

            JsonUtils.put(extra, "frame_encoded", extraStats.get("frame_encoded") == null ? 0 : extraStats.get("frame_encoded"));
            JsonUtils.put(extra, "frame_decoded", extraStats.get("frame_decoded") == null ? 0 : extraStats.get("frame_decoded"));
            JsonUtils.put(extra, "encoder_name", extraStats.get("encoder_name") == null ? "" : extraStats.get("encoder_name"));
            JsonUtils.put(extra, "encode_avg_ms", extraStats.get("encode_avg_time") == null ? 0 : extraStats.get("encode_avg_time"));
        } else {
            // Audio tracks add only their volume, which defaults to 0.0 when absent.
            JsonUtils.put(extra, "track_audio_volume", extraStats.get("track_audio_volume") == null ? 0.0 : (Double) extraStats.get("track_audio_volume"));
        }
        // These three counters apply to both kinds and default to 0 when the stats map lacks them.
        JsonUtils.put(extra, "jitter_buffer_delay", extraStats.get("jitter_buffer_delay") == null ? 0 : extraStats.get("jitter_buffer_delay"));
        JsonUtils.put(extra, "bytes_sent", extraStats.get("bytes_sent") == null ? 0 : extraStats.get("bytes_sent"));
        JsonUtils.put(extra, "bytes_received", extraStats.get("bytes_received") == null ? 0 : extraStats.get("bytes_received"));

        JsonUtils.put(track, "extra_stats", extra);
        trackArray.put(track);
        event.params.put("track_stats", trackArray);
        uploader.addEvent(event);
    }

    public void reportCreateMergeJob(long startTime, long endTime, String id, OperationResult result) {
        EventItem createMergeEvent = new EventItem(RtcEvent.EVENT_CREATE_MERGE_JOB, result);
        createMergeEvent.params.put("id", id);
        createMergeEvent.params.put("signal_take_time", endTime - startTime);
        uploader.addEvent(createMergeEvent);
    }

    /**
     * add and remove are left out of the event when null, while id is always put.
     */
    public void reportUpdateMergeTracks(String id, JSONArray add, JSONArray remove) {
        EventItem updateMergeEvent = new EventItem(RtcEvent.EVENT_UPDATE_MERGE_TRACKS);
        updateMergeEvent.params.put("id", id);
        if (add != null) {
            updateMergeEvent.params.put("add", add);
        }
        if (remove != null) {
            updateMergeEvent.params.put("remove", remove);
        }
        uploader.addEvent(updateMergeEvent);
    }

    public void reportStopMerge(String id) {
        EventItem stopMergeEvent = new EventItem(RtcEvent.EVENT_STOP_MERGE);
        stopMergeEvent.params.put("id", id);
        uploader.addEvent(stopMergeEvent);
    }

    public void reportCreateForwardJob(long startTime, long endTime, String id, OperationResult result) {
        EventItem createForwardEvent = new EventItem(RtcEvent.EVENT_CREATE_FORWARD_JOB, result);
        createForwardEvent.params.put("id", id);
        createForwardEvent.params.put("signal_take_time", endTime - startTime);
        uploader.addEvent(createForwardEvent);
    }

    public void reportStopForwardJob(String id) {
        EventItem stopForwardEvent = new EventItem(RtcEvent.EVENT_STOP_FORWARD_JOB);
        stopForwardEvent.params.put("id", id);
        uploader.addEvent(stopForwardEvent);
    }

    /**
     * Same auth fields as reportSignalAuth, but the room token goes under room_token and
     * roomAccess under access_token.
     */
    public void reportMcsAuth(long startTimeMs, OperationResult result, String roomToken, String roomAccess) {
        EventItem authEvent = new EventItem(RtcEvent.EVENT_MCS_AUTH);
        fillAuthEvent(authEvent, startTimeMs, System.currentTimeMillis(), result, roomToken, roomAccess);
        uploader.addEvent(authEvent);
    }

    /**
     * auth_dns_time and auth_server_ip are always 0 and empty. The error message is blank on
     * success even when result holds one, and auth_take_time is finishTime minus startTime, so
     * 1000 and 1420 give 420. room_token is added only when non-null, while access_token is always
     * put.
     */
    private void fillAuthEvent(EventItem event, long startTime, long finishTime, OperationResult result, String token, String access_token) {
        event.params.put("auth_start_time", startTime);
        event.params.put("auth_dns_time", 0);
        event.params.put("auth_server_ip", "");
        event.params.put("auth_error_code", result.getErrorCode());
        event.params.put("auth_error_message", result.isSuccess() ? "" : result.getErrorMessage());
        event.params.put("auth_take_time", finishTime - startTime);
        if (token != null) {
            event.params.put("room_token", token);
        }
        event.params.put("access_token", access_token);
    }

    /**
     * Returns a new array with one toJson entry per track, in list order, and an empty array for
     * null. It is static, so it can be used without the singleton.
     */
    public static JSONArray toJsonArray(List<? extends Status> publishTracks) {
        JSONArray publishArr = new JSONArray();
        if (publishTracks != null) {
            for (Status track : publishTracks) {
                publishArr.put(track.toJson());
            }
        }
        return publishArr;
    }
}
