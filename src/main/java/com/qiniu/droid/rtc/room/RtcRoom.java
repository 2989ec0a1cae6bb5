/*
 * Runs one client's session in an RTC room. joinRoom checks the room token and connects the signal
 * client. authenticate starts the media engine, and its local description becomes the capsdp of
 * the AUTH request. Once AUTH succeeds, handleAuthSuccess reconciles the remote player and track
 * lists with the server's view. Server notifications, responses, join steps and auth requests are
 * all posted onto one HandlerThread, so they run one at a time in the order they arrive. The
 * player and transport maps are guarded by their own locks and are copied before iteration, so
 * listener callbacks run without a lock held.
 */
package com.qiniu.droid.rtc.room;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.engine.LeaveReason;
import com.qiniu.droid.rtc.engine.MediaEngine;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.peer.BasePeerConnection;
import com.qiniu.droid.rtc.peer.PubTransport;
import com.qiniu.droid.rtc.peer.SubTransport;
import com.qiniu.droid.rtc.peer.TransportListener;
import com.qiniu.droid.rtc.signal.SignalNotifyListener;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.source.MediaSourceBase;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Receives both server pushes through onNotify and replies to requests that pass this room as the
 * callback through onResponse. Neither method does any work on the calling thread; each only posts
 * a task to handler.
 */
public class RtcRoom extends BaseRoom implements SignalListener, SignalNotifyListener {

    private static final String TAG = "RTCRoom";

    /**
     * One instance is shared by every PubTransport and SubTransport created here, so all of their
     * events reach roomListener through the same inner class.
     */
    public final RoomTransportListener transportListener;
    public final MediaEngine mediaEngine;
    public final RoomEventListener roomListener;
    public final SignalClient signalClient;
    /**
     * Set by joinRoom and checked by connectToServer before any connection is attempted.
     */
    public String roomToken;
    public String userData;
    /**
     * Taken from "reconntoken" in a successful AUTH reply and echoed back in later AUTH requests
     * only while it is positive. resetState clears it, so a fresh join does not send one left over
     * from an earlier session.
     */
    public int reconnectToken = 0;
    /**
     * Server capabilities from "rtpcaps" in the AUTH reply. Until it is set, createPubTransport
     * and createSubTransport return null, so transports can only be made after a successful auth.
     */
    public String rtpCapabilities;
    public final QNRTCSetting settings;

    /**
     * Guards remotePlayers. Readers take a snapshot under this lock and iterate the copy, so
     * handlers can call back into the listener without holding it.
     */
    public final Object playersLock = new Object();
    public Map<String, RemotePlayer> remotePlayers = new HashMap<>();
    /**
     * Recomputed only at the end of the player merge in handleAuthSuccess. Player in and out
     * notifications do not update it, so it reflects the last auth reply.
     */
    public boolean noRemotePlayers = false;

    /**
     * Guards transports, which is keyed by each transport's local id so that leaveRoom can close
     * and clear all of them together.
     */
    public final Object transportsLock = new Object();
    public Map<String, BasePeerConnection> transports = new HashMap<>();
    /**
     * Keyed by MediaTrack.getKey(). A concurrent map is used because caller threads and the
     * handler thread both touch it without a lock.
     */
    public Map<String, MediaTrack> localTracks = new ConcurrentHashMap<>();
    /**
     * Highest "msgsn" seen in incoming custom messages. It is sent as "msgsn" in the next AUTH
     * request when positive, and leaveRoom resets it to 0.
     */
    public long lastMessageSn;

    /**
     * Stamped just before the AUTH request is sent, so that handleResponse can report the auth
     * round-trip time.
     */
    public long authStartTime;

    /**
     * Backed by a dedicated HandlerThread named "RTCRoom". destroy quits its looper, after which
     * posted tasks no longer run.
     */
    public final Handler handler;
    /**
     * Bitrate limits from the AUTH reply; -1 means the server sent none. They are handed to each
     * new PubTransport when it is created.
     */
    public long maxVideoKbps = -1;
    public long defaultAudioKbps = -1;
    public long defaultVideoKbps = -1;
    /**
     * Written by NetworkTypeObserver from the network monitor's callbacks and read by
     * computeNetworkGrade. It is null until the first change is reported.
     */
    public NetworkMonitorAutoDetect.ConnectionType networkType;
    public NetworkTypeObserver networkObserver;

    /**
     * When positive, startJoin defers both the connecting callback and the server connection
     * instead of running them at once.
     */
    public long delayJoinMs = 0;
    public final PeerConnectionFactory peerConnectionFactory;
    /**
     * Maps a forward job id to the time its create request was sent. The entry is removed when
     * either the connected notification or a failed response arrives.
     */
    public Map<String, Long> forwardJobStartTimes = new ConcurrentHashMap<>();

    /**
     * The handler thread is started before the room registers with the signal client, because
     * onNotify and onResponse post to handler and could otherwise be called before it exists.
     * Network monitoring begins here and is stopped in destroy.
     */
    public RtcRoom(Context context, QNRTCSetting settings, RoomEventListener roomListener, PeerConnectionFactory peerConnectionFactory, SignalClient signalClient) {
        super(context);
        this.roomListener = roomListener;
        this.settings = settings;
        this.peerConnectionFactory = peerConnectionFactory;
        this.signalClient = signalClient;
        PublisherSdpListener publisherSdpListener = new PublisherSdpListener();
        this.mediaEngine = new MediaEngine(publisherSdpListener, this.peerConnectionFactory);
        this.transportListener = new RoomTransportListener();

        HandlerThread handlerThread = new HandlerThread("RTCRoom");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        this.signalClient.addListener(new HashSet<SignalType>(subscribedSignals()), this);

        this.networkObserver = new NetworkTypeObserver();
        NetworkMonitor.getInstance().addObserver(this.networkObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    /**
     * The signal types this room registers for with the signal client. The constructor turns the
     * list into a HashSet for addListener.
     */
    private List<SignalType> subscribedSignals() {
        return Arrays.asList(
                SignalType.DISCONNECT,
                SignalType.ON_PLAYER_IN,
                SignalType.ON_PLAYER_OUT,
                SignalType.ON_ADD_TRACKS,
                SignalType.ON_REMOVE_TRACKS,
                SignalType.MUTE_TRACKS,
                SignalType.ON_MESSAGE,
                SignalType.ON_QOS_MESSAGE,
                SignalType.ON_SUB_PROFILE_CHANGED,
                SignalType.ON_PLAYER_RECONNECT_NOTIFY,
                SignalType.ON_PLAYER_RECONNECT_IN_NOTIFY,
                SignalType.FORWARD_JOB_CONNECTED,
                SignalType.FORWARD_JOB_DISCONNECTED
        );
    }

    /**
     * Returns a snapshot taken under playersLock, so callers can iterate it and call listeners
     * while other threads add or remove players, without ConcurrentModificationException.
     */
    private List<RemotePlayer> copyRemotePlayers() {
        synchronized (playersLock) {
            return new ArrayList<>(remotePlayers.values());
        }
    }

    /**
     * Snapshot of every open transport, for the same reason as copyRemotePlayers.
     */
    private List<BasePeerConnection> copyTransports() {
        synchronized (transportsLock) {
            return new ArrayList<>(transports.values());
        }
    }

    /**
     * Each failed check reports through notifyError and stops before the signal connection is
     * attempted. handleAuthError also re-runs this method when it retries.
     */
    private void connectToServer() {
        OperationResult roomErrorResult = checkRoomToken(roomToken);
        if (roomErrorResult.getErrorCode() != 0) {
            notifyError(roomErrorResult);
            return;
        }

        QosManager.getInstance().setUserInfo(this.userId, this.roomName, this.appId);

        // Taken before checkAuthorization, so the reported span covers only the authorization
        // check.
        long connectMcsStartTime = System.currentTimeMillis();
        OperationResult errorResult = checkAuthorization(roomToken);
        QosManager.getInstance().reportMcsAuth(connectMcsStartTime, errorResult, roomToken, token);
        if (errorResult.getErrorCode() != 0) {
            notifyError(errorResult);
            return;
        }

        // Re-stamps every local track with the current userId, because createLocalTrack stamped
        // each track with whatever userId held when it was made, which may have been before this
        // join.
        for (MediaTrack localTrack : localTracks.values()) {
            localTrack.setUserId(userId);
        }

        QosManager.getInstance().setSessionId(sessionId);
        Logging.d(TAG, "connect to vnd, room name : " + roomName + ", userId : " + userId);
        // Only opens the signalling connection. The AUTH request itself goes out from
        // sendAuthRequest once the media engine yields a local description.
        signalClient.connect(token);
    }

    /**
     * Runs on handler, posted by joinRoom. With a delay, onRoomConnecting fires at half the delay
     * and the connection at the full delay; for example, delayJoinMs = 2000 gives a callback at
     * 1000 ms and a connect at 2000 ms.
     */
    private void startJoin() {
        if (delayJoinMs > 0) {
            Logging.w(TAG, "delay join. expect happened in MockTest, if not, please check!!!");

            handler.postDelayed(this::notifyJoinStart, delayJoinMs/2);
            handler.postDelayed(this::connectToServer, delayJoinMs);
        } else {
            if (roomListener != null) {
                roomListener.onRoomConnecting();
            }
            connectToServer();
        }
    }

    private void notifyJoinStart() {
        if (roomListener != null) {
            roomListener.onRoomConnecting();
        }
    }

    /**
     * Returns the track from the first player in the snapshot that owns trackId, or null when no
     * player does.
     */
    public RemoteTrackInfo getRemoteTrack(String trackId) {
        RemoteTrackInfo remoteTrackInfo = null;
        for (RemotePlayer player : copyRemotePlayers()) {
            remoteTrackInfo = player.getTrack(trackId);
            if (remoteTrackInfo != null) {
                break;
            }
        }
        return remoteTrackInfo;
    }

    /**
     * Returns null before auth has supplied rtpCapabilities. The transport is registered under its
     * local id, so leaveRoom closes it and track removals reach it.
     */
    public PubTransport createPubTransport() {
        if (TextUtils.isEmpty(rtpCapabilities)) {
            Logging.e(TAG, "createPubTransport error, server rtpCaps empty.");
            return null;
        }
        PubTransport pubTransport = new PubTransport(signalClient, transportListener, rtpCapabilities, peerConnectionFactory);
        pubTransport.setTransportPolicy(settings.getTransportPolicy());
        pubTransport.setBwePolicy(settings.getBWEPolicy());
        pubTransport.setBitrates(maxVideoKbps, defaultAudioKbps, defaultVideoKbps);
        synchronized (transportsLock) {
            transports.put(pubTransport.getLocalId(), pubTransport);
        }
        return pubTransport;
    }

    /**
     * Same as createPubTransport, except that no BWE policy or bitrate limits are set on a
     * subscribing transport.
     */
    public SubTransport createSubTransport() {
        if (TextUtils.isEmpty(rtpCapabilities)) {
            Logging.e(TAG, "createSubTransport error, server rtpCaps empty.");
            return null;
        }
        SubTransport subTransport = new SubTransport(signalClient, transportListener, rtpCapabilities, peerConnectionFactory);
        subTransport.setTransportPolicy(settings.getTransportPolicy());
        synchronized (transportsLock) {
            transports.put(subTransport.getLocalId(), subTransport);
        }
        return subTransport;
    }

    /**
     * Extends the base reset with the auth timing and reconnect token. joinRoom calls it first, so
     * a new join starts without a stale reconntoken.
     */
    @Override
    public void resetState() {
        super.resetState();
        authStartTime = 0;
        reconnectToken = 0;
    }

    @Override
    public void onNotify(SignalType type, JSONObject info) {
        // Moving the work onto handler keeps every notification handler on a single thread and in
        // arrival order.
        handler.post(() -> dispatchSignal(type, info));
    }

    @Override
    public void onResponse(SignalType type, OperationResult result, JSONObject data) {
        // The code is read on the calling thread and passed along with the result to the handler
        // task.
        int code = result.getErrorCode();
        handler.post(() -> handleResponse(type, result, code, data));
    }

    /**
     * Runs on handler after a successful AUTH. It stores the session parameters, merges the
     * server's player list, then corrects this user's published tracks. It fires onRoomConnected
     * only after that, and then reconciles the remote tracks. Because of this order, the listener
     * sees remote joins before the room counts as connected, and sees remote track changes after.
     */
    private void handleAuthSuccess(JSONObject json) {
        Logging.d(TAG, "auth success! ");

        // Every optional field falls back to 0 or -1 when the server omits it, so a later auth
        // with no "reconntoken" disables reconnect-token reuse.
        reconnectToken = json.optInt("reconntoken", 0);
        rtpCapabilities = json.optString("rtpcaps");
        maxVideoKbps = json.optLong("maxvideokbps", -1);
        defaultAudioKbps = json.optLong("defaultaudiokbps", -1);
        defaultVideoKbps = json.optLong("defaultvideokbps", -1);

        if (json.has("players")) {
            // Passing userId makes parsePlayers drop this user's own entry, so the local user
            // never becomes a remote player.
            List<RemotePlayer> players = parsePlayers(json.optJSONArray("players"), userId);

            // Players known locally but missing from the server's list left while the connection
            // was down. They go through removePlayer, so their tracks are torn down and
            // onRemoteUserLeft fires. Membership is decided by RemotePlayer.equals.
            List<RemotePlayer> offlinePlayers = subtractLists(copyRemotePlayers(), players);
            if (!offlinePlayers.isEmpty()) {
                for (RemotePlayer player : offlinePlayers) {
                    removePlayer(player);
                }
                Logging.d(TAG, "remote players out while offline: " + offlinePlayers.toString());
            }

            synchronized (playersLock) {
                // A player already in the map keeps its object and only takes the new player data.
                // onRemoteUserJoined fires for every listed player, including ones that were
                // already known.
                for (RemotePlayer player : players) {
                    String playerId = player.getId();
                    if (remotePlayers.containsKey(playerId)) {
                        remotePlayers.get(playerId).setPlayerData(player.getPlayerData());
                    } else {
                        remotePlayers.put(playerId, player);
                    }
                    if (roomListener != null) {
                        roomListener.onRemoteUserJoined(player);
                    }
                }
                // Evaluated after the stale players are removed and the new ones added. For
                // example, a server list holding only this user's own entry leaves the map empty
                // and sets the flag true.
                noRemotePlayers = remotePlayers.isEmpty();
            }
        }

        // This array lists tracks of all players, this user's included. The self-track pass
        // filters by playerid, and the remote pass hands the full list to each player.
        JSONArray jsonTracks = json.optJSONArray("tracks");

        if (jsonTracks != null && jsonTracks.length() != 0) {
            List<TrackInfo> selfTracks = parseTracksForPlayer(userId, jsonTracks);
            if (!selfTracks.isEmpty()) {
                List<MediaTrack> publishedTracks = new ArrayList<>();
                // Collects what the local pub transports currently publish, which is compared
                // against the server's record of this user's tracks.
                for (BasePeerConnection peerConnection : copyTransports()) {
                    if (peerConnection instanceof PubTransport) {
                        PubTransport pubTransport = (PubTransport) peerConnection;
                        publishedTracks.addAll(pubTransport.getPublishedTracks());
                    }
                }

                // The local mute state wins. Every published track that the server lists with a
                // different muted flag gets a MUTE_TRACKS request carrying the local value.
                if (!publishedTracks.isEmpty()) {
                    // A server track is matched to a local one through TrackInfo.findTrack, and a
                    // pair goes into the request only when the muted flags differ.
                    List<MediaTrack> muteTracks = new ArrayList<>();
                    for (MediaTrack mediaTrack : publishedTracks) {
                        TrackInfo track = TrackInfo.findTrack(selfTracks, mediaTrack);
                        if (track != null && track.isMuted() != mediaTrack.isLocalMuted()) {
                            muteTracks.add(mediaTrack);
                        }
                    }

                    if (!muteTracks.isEmpty()) {
                        Logging.w(TAG, "mute-tracks that local track state don't match. " + muteTracks.toString());
                        JSONObject muteReq = new JSONObject();
                        JSONArray tracks = new JSONArray();
                        for (MediaTrack track : muteTracks) {
                            JSONObject targetTrack = new JSONObject();
                            JsonUtils.put(targetTrack, "trackid", track.getTrackId());
                            JsonUtils.put(targetTrack, "muted", track.isLocalMuted());
                            tracks.put(targetTrack);
                        }
                        JsonUtils.put(muteReq, "tracks", tracks);
                        // Sent as a notify, so no response comes back through onResponse.
                        signalClient.sendNotify(SignalType.MUTE_TRACKS, muteReq);
                    }
                }

                // 对于没有pub的trackid,需要通知server remove
                List<TrackInfo> removeTracks = subtractLists(selfTracks, new ArrayList(publishedTracks));
                // Track ids the server still lists for this user but that no local pub transport
                // publishes. Membership is tested with List.contains, so the result depends on how
                // TrackInfo.equals treats a MediaTrack.
                if (!removeTracks.isEmpty()) {
                    Logging.w(TAG, "unpub-tracks that local pub transport don't contains. " + removeTracks.toString());
                    JSONObject unPubReq = new JSONObject();
                    JSONArray tracks = new JSONArray();
                    for (TrackInfo track : removeTracks) {
                        JSONObject unPub = new JSONObject();
                        JsonUtils.put(unPub, "trackid", track.getTrackId());
                        tracks.put(unPub);
                    }

                    JsonUtils.put(unPubReq, "tracks", tracks);
                    signalClient.sendNotify(SignalType.UNPUB_TRACKS, unPubReq);
                }
            }
        }

        // Fires before the remote track reconciliation below, so the listener may already issue
        // calls while those updates are still pending.
        if (roomListener != null) {
            roomListener.onRoomConnected();
        }

        if (jsonTracks != null && jsonTracks.length() != 0) {
            // Every player receives the full parsed list, and RemotePlayer.addTracks decides which
            // entries it keeps.
            List<RemoteTrackInfo> remoteTracks = parseTrackInfos(jsonTracks);

            for (RemotePlayer player : copyRemotePlayers()) {
                // Tracks the player still holds but the server no longer lists were unpublished
                // while offline. They are removed before the add pass, so unpublish callbacks come
                // before publish callbacks.
                List<RemoteTrackInfo> removeTracks = subtractLists(new ArrayList<>(player.getTracks()), remoteTracks);
                if (!removeTracks.isEmpty()) {
                    removeTracksFromPlayer(player, removeTracks);
                    Logging.d(TAG, "tracks unPub while offline: " + removeTracks.toString());
                }

                addTracksToPlayer(player, remoteTracks);
            }
        }
    }

    /**
     * This user comes first, built from the userData given to joinRoom, followed by the remote
     * players in snapshot order.
     */
    public List<QNRTCUser> getRoomUsers() {
        List<QNRTCUser> users = new ArrayList<>();
        users.add(new QNRTCUser(userId, userData));
        for (RemotePlayer player : copyRemotePlayers()) {
            users.add(player.toQNRTCUser());
        }

        return users;
    }


    /**
     * The map is keyed by getKey(), not by track id, so this is a linear scan. An empty or null id
     * returns null at once.
     */
    public MediaTrack getLocalTrackByTrackId(String trackid) {
        if (TextUtils.isEmpty(trackid)) {
            return null;
        }

        for (MediaTrack localTrack : localTracks.values()) {
            if (trackid.equals(localTrack.getTrackId())) {
                return localTrack;
            }
        }
        return null;
    }

    public RemotePlayer getRemotePlayer(String playerId) {
        synchronized (playersLock) {
            return remotePlayers.get(playerId);
        }
    }

    /**
     * Unsynchronized read of the flag that handleAuthSuccess sets; it does not reflect later joins
     * or leaves.
     */
    public boolean hasNoRemotePlayers() {
        return noRemotePlayers;
    }

    /**
     * Runs on handler. Array-carrying notifications hand over their "tracks" or "messages" array,
     * which may be null. The parsers treat null as an empty list, and handleQosMessages returns on
     * null. Types not listed here are ignored.
     */
    private void dispatchSignal(SignalType type, JSONObject data) {
        switch (type) {
            case DISCONNECT:
                handleDisconnected(data);
                break;
            case ON_PLAYER_IN:
                handlePlayerIn(data);
                break;
            case ON_PLAYER_OUT:
                handlePlayerOut(data);
                break;
            case ON_ADD_TRACKS:
                JSONArray tracks = data.optJSONArray("tracks");
                handleAddTracks(tracks);
                break;
            case ON_REMOVE_TRACKS:
                tracks = data.optJSONArray("tracks");
                handleRemoveTracks(tracks);
                break;
            case MUTE_TRACKS:
                tracks = data.optJSONArray("tracks");
                handleMuteTracks(tracks);
                break;
            case ON_MESSAGE:
                JSONArray messages = data.optJSONArray("messages");
                handleCustomMessages(messages);
                break;
            case ON_QOS_MESSAGE:
                messages = data.optJSONArray("messages");
                handleQosMessages(messages);
                break;
            case ON_SUB_PROFILE_CHANGED:
                handleSubProfileChange(data);
                break;
            case ON_PLAYER_RECONNECT_NOTIFY:
                handlePlayerReconnect(data);
                break;
            case ON_PLAYER_RECONNECT_IN_NOTIFY:
                handlePlayerReconnectIn(data);
                break;
            case FORWARD_JOB_CONNECTED:
                handleForwardJobConnected(data);
                break;
            default:
                break;
        }
    }

    /**
     * Repeated in-notifications for the same player keep one RemotePlayer and only refresh its
     * player data. onRemoteUserJoined fires each time. This user's own id is ignored.
     */
    private void handlePlayerIn(JSONObject data) {
        Logging.d(TAG, "handlePlayerIn()");
        if (data == null) {
            return;
        }

        String userId = data.optString("playerid");
        String playerData = data.optString("playerdata");

        if (TextUtils.isEmpty(userId)) {
            Logging.w(TAG, "skip, can't find user id, please check!!!");
            return;
        }

        if (userId.equals(this.userId)) {
            return;
        }

        RemotePlayer remotePlayer;
        synchronized (playersLock) {
            if (remotePlayers.containsKey(userId)) {
                remotePlayer = remotePlayers.get(userId);
                remotePlayer.setPlayerData(playerData);
            } else {
                remotePlayer = new RemotePlayer(userId, playerData);
            }
            remotePlayers.put(userId, remotePlayer);
        }

        if (roomListener != null) {
            roomListener.onRemoteUserJoined(remotePlayer);
        }
    }

    /**
     * An unknown or already removed player id is a silent no-op. Otherwise the player is taken out
     * of the map first, so concurrent readers stop seeing it before teardown begins.
     */
    private void handlePlayerOut(JSONObject player) {
        Logging.d(TAG, "handlePlayerOut()");
        if (player == null) {
            return;
        }

        String userId = player.optString("playerid");
        if (TextUtils.isEmpty(userId)) {
            Logging.w(TAG, "skip, can't find user id, please check!!!");
            return;
        }

        RemotePlayer removedPlayer;
        synchronized (playersLock) {
            removedPlayer = remotePlayers.remove(userId);
        }

        if (removedPlayer == null) {
            return;
        }

        removePlayer(removedPlayer);
    }

    /**
     * Tracks are torn down first, which removes consumers and fires onRemoteUnpublished. Only then
     * is the player closed and onRemoteUserLeft fired, so listeners learn of the unpublish before
     * the departure. The second map removal matters for callers such as handleAuthSuccess that did
     * not remove the player first.
     */
    private void removePlayer(RemotePlayer removedPlayer) {
        List<RemoteTrackInfo> removeTracks = removedPlayer.getTracks();
        if (!removeTracks.isEmpty()) {
            removeTracksFromPlayer(removedPlayer, removeTracks);
        }
        removedPlayer.close();

        synchronized (playersLock) {
            remotePlayers.remove(removedPlayer.getId());
        }

        if (roomListener != null) {
            roomListener.onRemoteUserLeft(removedPlayer);
        }
    }

    /**
     * Only players already in the map are reported. An id that is missing or empty is logged and
     * dropped.
     */
    private void handlePlayerReconnect(JSONObject data) {
        Logging.d(TAG, "handlePlayerReconnect");
        if (data == null) {
            return;
        }

        String userId = data.optString("playerid");
        if (TextUtils.isEmpty(userId)) {
            Logging.w(TAG, "skip, can't find userd id, please check!!!");
            return;
        }

        RemotePlayer player;
        synchronized (playersLock) {
            player = remotePlayers.get(userId);
        }

        if (player == null) {
            Logging.w(TAG, "skip, user " + userId + " does not in remote user list!");
            return;
        }

        if (roomListener != null) {
            roomListener.onRemoteUserReconnecting(player);
        }
    }

    /**
     * Mirrors handlePlayerReconnect and fires onRemoteUserReconnected for a known player.
     */
    private void handlePlayerReconnectIn(JSONObject data) {
        Logging.d(TAG, "handlePlayerReconnectIn");
        if (data == null) {
            return;
        }

        String playerId = data.optString("playerid");
        if (TextUtils.isEmpty(playerId)) {
            Logging.w(TAG, "skip, can't find user id, please check!!!");
            return;
        }

        RemotePlayer player;
        synchronized (playersLock) {
            player = remotePlayers.get(playerId);
        }

        if (player == null) {
            Logging.w(TAG, "skip, user " + playerId + " does not in remote user list!");
            return;
        }

        if (roomListener != null) {
            roomListener.onRemoteUserReconnected(player);
        }
    }

    /**
     * Each player receives the whole list, and RemotePlayer.addTracks sorts out which tracks
     * belong to it.
     */
    private void handleAddTracks(JSONArray jsonTracks) {
        Logging.d(TAG, "handleAddTracks()");
        List<RemoteTrackInfo> addTracks = parseTrackInfos(jsonTracks);

        if (addTracks.isEmpty()) {
            return;
        }

        for (RemotePlayer player : copyRemotePlayers()) {
            addTracksToPlayer(player, addTracks);
        }
    }

    /**
     * Rejected tracks go through the same path as removed ones, so their consumers are dropped and
     * onRemoteUnpublished is fired for them. Created tracks are reported through onRemotePublished
     * as a copy, so the listener cannot change the local list.
     */
    private void addTracksToPlayer(RemotePlayer player, List<RemoteTrackInfo> addTracks) {
        List<RemoteTrackInfo> created = new ArrayList<>();
        List<RemoteTrackInfo> rejected = new ArrayList<>();
        player.addTracks(addTracks, created, rejected);

        if (!rejected.isEmpty()) {
            notifyTracksToPublishers(player.getId(), rejected);
        }

        if (!created.isEmpty()) {
            if (roomListener != null) {
                roomListener.onRemotePublished(player.getId(), new ArrayList<>(created));
            }
        }
    }

    /**
     * As with adds, the full list goes to every player, and RemotePlayer.removeTracks returns only
     * the tracks that player actually held.
     */
    private void handleRemoveTracks(JSONArray jsonTracks) {
        Logging.d(TAG, "handleRemoveTrack()");
        List<RemoteTrackInfo> removeTracks = parseTrackInfos(jsonTracks);

        if (removeTracks.isEmpty()) {
            return;
        }

        for (RemotePlayer player : copyRemotePlayers()) {
            removeTracksFromPlayer(player, removeTracks);
        }
    }

    /**
     * Only the tracks that RemotePlayer.removeTracks reports as removed from this player are
     * passed on.
     */
    private void removeTracksFromPlayer(RemotePlayer player, List<RemoteTrackInfo> removeTracks) {
        List<RemoteTrackInfo> removed = player.removeTracks(removeTracks);
        notifyTracksToPublishers(player.getId(), removed);
    }

    /**
     * An empty list is a no-op. Otherwise each sub transport drops its consumers for these tracks
     * before the listener hears of the unpublish.
     */
    private void notifyTracksToPublishers(String playerId, List<RemoteTrackInfo> removed) {
        if (removed.isEmpty()) {
            return;
        }

        for (BasePeerConnection peerConnection : copyTransports()) {
            if (peerConnection instanceof SubTransport) {
                SubTransport subTransport = (SubTransport) peerConnection;
                subTransport.removeConsumers(removed);
            }
        }

        if (roomListener != null) {
            roomListener.onRemoteUnpublished(playerId, new ArrayList<>(removed));
        }
    }

    /**
     * The listener is called once per player whose muteTracks call returns a non-empty list.
     */
    private void handleMuteTracks(JSONArray jsonTracks) {
        Logging.d(TAG, "handleMuteTrack()");
        List<RemoteTrackInfo> muteTracks = parseTrackInfos(jsonTracks);

        if (muteTracks.isEmpty()) {
            return;
        }

        for (RemotePlayer player : copyRemotePlayers()) {
            List<RemoteTrackInfo> tracks = player.muteTracks(muteTracks);
            if (tracks.isEmpty()) {
                continue;
            }

            if (roomListener != null) {
                roomListener.onRemoteUserMuted(player.getId(), new ArrayList<>(tracks));
            }
        }
    }

    /**
     * The listener is not called when nothing could be parsed, for example when the array is null
     * or when every entry is null.
     */
    private void handleCustomMessages(JSONArray messageArray) {
        Logging.d(TAG, "handleCustomMessage()");
        List<QNCustomMessage> messages = parseCustomMessages(messageArray);

        if (messages.isEmpty()) {
            return;
        }

        if (roomListener != null) {
            roomListener.onMessageReceived(messages);
        }
    }

    /**
     * Each message's reports carry the sender's playerid, so the first report identifies the
     * player whose active time is refreshed. For a non-null array the listener is called even when
     * no report was parsed, which gives it an empty list.
     */
    private void handleQosMessages(JSONArray messageArray) {
        if (messageArray == null) {
            return;
        }

        List<QNStatisticsReport> reports = new LinkedList<>();
        for (int i = 0; i < messageArray.length(); i++) {
            JSONObject msg = messageArray.optJSONObject(i);
            List<QNStatisticsReport> reportList = parseQosReports(msg);
            if (reportList != null && reportList.size() != 0) {
                RemotePlayer player = getRemotePlayer(reportList.get(0).userId);
                if (player != null){
                    player.updateActiveTime(System.currentTimeMillis());
                }

                reports.addAll(reportList);
            }
        }

        if (roomListener != null) {
            roomListener.onRemoteStatisticsUpdated(reports);
        }
    }

    /**
     * A null result is treated as success. The listener is called only when at least one entry
     * matched a known remote track.
     */
    private void handleTrackPubStats(OperationResult result, JSONObject options) {
        if (result != null && result.getErrorCode() != 0) {
            return;
        }

        JSONArray array = (options != null) ? options.optJSONArray("tracks") : null;
        if (array == null) {
            return;
        }

        List<QNStatisticsReport> reports = parseTrackStats(array);
        if (reports.size() > 0 && roomListener != null) {
            roomListener.onRemoteStatisticsUpdated(reports);
        }
    }

    /**
     * The reported span runs from the time createForwardJob recorded to now. When no start was
     * recorded, start is set to now and the span is zero.
     */
    private void handleForwardJobConnected(JSONObject options) {
        Logging.d(TAG, "handleForwardJobConnected");
        if (options == null) {
            return;
        }

        String forwardJobId = options.optString("id");
        Long start = forwardJobStartTimes.remove(forwardJobId);
        if (null == start) {
            start = System.currentTimeMillis();
        }
        QosManager.getInstance().reportCreateForwardJob(start, System.currentTimeMillis(), forwardJobId, new OperationResult(0, ""));

        if (roomListener != null) {
            roomListener.onCreateForwardJobSuccess(forwardJobId);
        }
    }

    /**
     * A zero code is a normal leave and changes nothing here. Any other code first tears the room
     * down with LeaveReason.REMOTE, then fires onKickedOut for 10006 and onError for every other
     * code.
     */
    private void handleDisconnected(JSONObject data) {
        Logging.d(TAG, "handleDisconnected()");

        int errorCode = data.optInt("code");
        String errorMsg = data.optString("error");
        if (errorCode == 0) {
            Logging.d(TAG, "normally leave room");
        } else {
            leaveRoom(LeaveReason.REMOTE);

            String kickedUserId = data.optString("kickedid");
            if (errorCode == 10006) {
                Logging.d(TAG, "kicked out by server");
                if (roomListener != null) {
                    roomListener.onKickedOut(kickedUserId);
                }
            } else if (errorCode == 10005) {
                Logging.d(TAG, "room closed by server");

                if (roomListener != null) {
                    roomListener.onError(new OperationResult(errorCode, errorMsg));
                }
            } else {
                Logging.w(TAG, "unknown disconnect error code ");
                if (roomListener != null) {
                    roomListener.onError(new OperationResult(errorCode, errorMsg));
                }
            }
        }
    }

    /**
     * "profile" is upper-cased and looked up as a QNTrackProfile constant name. A probe track
     * holding only the id and the VIDEO kind is what each player's updateProfile receives, and the
     * listener is called only for players that return an updated track.
     */
    private void handleSubProfileChange(JSONObject subProfile) {
        Logging.d(TAG, "handleSubProfileChange()");
        if(subProfile == null) {
            Logging.w(TAG, "handleSubProfileChange() null item");
            return;
        }

        String trackId = subProfile.optString("trackid");
        String profile = subProfile.optString("profile");

        if (TextUtils.isEmpty(trackId) || TextUtils.isEmpty(profile)) {
            Logging.w(TAG, "handleSubProfileChange() invalid track " + trackId + " profile " + profile);
            return;
        }

        QosManager.getInstance().reportProfileChangeNotify(subProfile);

        RemoteTrackInfo videoTrack = new RemoteTrackInfo();
        videoTrack.setTrackId(trackId);
        videoTrack.setKind(QNTrackKind.VIDEO);

        for (RemotePlayer player : copyRemotePlayers()) {
            RemoteTrackInfo updatedTrack = player.updateProfile(videoTrack, QNTrackProfile.valueOf(profile.toUpperCase()));
            if (updatedTrack == null) {
                continue;
            }

            if (roomListener != null) {
                roomListener.onSubscribedProfileChanged(player.getId(), Collections.singletonList(updatedTrack));
            }
        }
    }

    /**
     * Starts the media engine on handler. Its local description arrives through
     * PublisherSdpListener, which sends the AUTH request.
     */
    public void authenticate() {
        Logging.d(TAG, "auth()");
        handler.post(mediaEngine::start);
    }

    /**
     * Resets state and stores the token and user data on the caller's thread, then posts
     * startJoin, so the connection itself runs on handler.
     */
    public void joinRoom(String roomToken, String userData) {
        Logging.d(TAG, "joinRoom()");
        resetState();
        this.roomToken = roomToken;
        this.userData = userData;

        QosManager.getInstance().reportJoinRoom(this.roomToken, this.userData);

        handler.post(this::startJoin);
    }

    /**
     * Fires onRoomClosed first, then releases every remote player and closes every transport under
     * their locks, and disconnects the signal client. Local tracks survive; destroy releases them.
     * Any reason other than LOCAL is reported to QosManager as 1.
     */
    public void leaveRoom(LeaveReason reason) {
        Logging.d(TAG, "leaveRoom()");
        if (roomListener != null) {
            roomListener.onRoomClosed(reason);
        }

        synchronized (playersLock) {
            for (RemotePlayer player : remotePlayers.values()) {
                player.release();
            }
            remotePlayers.clear();
        }

        synchronized (transportsLock) {
            for (BasePeerConnection peerConnection : transports.values()) {
                peerConnection.close();
            }
            transports.clear();
        }

        signalClient.disconnect(true);

        QosManager.getInstance().reportLeaveRoom(!LeaveReason.LOCAL.equals(reason) ? 1 : 0);

        lastMessageSn = 0;
    }

    /**
     * Releases local tracks and the engine, unregisters from the signal client, and quits the
     * handler looper. Any tasks still queued on handler are dropped, so this should come after
     * leaveRoom.
     */
    public void destroy() {
        Logging.d(TAG, "destroy()");

        for (MediaTrack localTrack : localTracks.values()) {
            localTrack.release();
        }
        localTracks.clear();

        mediaEngine.release();

        signalClient.removeListener(this);

        handler.getLooper().quit();

        NetworkMonitor.getInstance().removeObserver(networkObserver);
        NetworkMonitor.getInstance().stopMonitoring();
    }

    /**
     * One random id serves both as the MediaTrack's local id and as the id of the underlying
     * stream track. Returns null without registering anything when the source cannot produce a
     * track.
     */
    public MediaTrack createLocalTrack(MediaSourceBase mediaSource) {
        String localId = String.valueOf(DeviceUtils.randomAbsLong());
        MediaStreamTrack streamTrack = mediaSource.createMediaStreamTrack(localId);

        if (streamTrack == null) {
            Logging.w(TAG, "can't crate media track for " + mediaSource.getSourceType().name());
            return null;
        }

        MediaTrack track = new MediaTrack(localId, streamTrack, mediaSource);
        track.setUserId(this.userId);

        localTracks.put(track.getKey(), track);

        return track;
    }

    /**
     * Returns the first track of the given kind and master flag in map iteration order, which a
     * ConcurrentHashMap does not fix. Returns null when none matches.
     */
    public MediaTrack findLocalTrack(QNTrackKind kind, boolean master) {
        MediaTrack result = null;
        for (MediaTrack track : localTracks.values()) {
            if (track.getTrackKind().equals(kind) && track.isMaster() == master) {
                result = track;
                break;
            }
        }
        return result;
    }

    public MediaTrack getLocalTrackByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        for (MediaTrack track : localTracks.values()) {
            if (key.equals(track.getKey())) {
                return track;
            }
        }
        return null;
    }

    /**
     * The track is released before being removed from the map. A null track is ignored.
     */
    public void removeLocalTrack(MediaTrack track) {
        if (track == null) {
            return;
        }

        track.release();
        localTracks.remove(track.getKey());
    }

    /**
     * Sent as a notify, so no reply reaches onResponse. "msgid" is omitted when empty, and
     * "target" when the list is null.
     */
    public void sendMessage(List<String> target, String type, String msgId, String text) {
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(msgId)) {
            JsonUtils.put(body, "msgid", msgId);
        }

        if (target != null) {
            JSONArray array = new JSONArray();
            for (String uid : target) {
                array.put(uid);
            }

            JsonUtils.put(body, "target", array);
        }

        JsonUtils.put(body, "type", type);
        JsonUtils.put(body, "text", text);

        signalClient.sendNotify(SignalType.SEND_MESSAGE, body);
    }

    /**
     * The QoS report is embedded as a JSON string, which is the form parseQosReports parses back
     * on the receiving side. Unlike sendMessage, this goes through sendMessage with this room as
     * callback.
     */
    public void sendQosMessage(List<String> target, String msgId, JSONObject qosReport) {
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(msgId)) {
            JsonUtils.put(body, "msgid", msgId);
        }

        if (target != null) {
            JSONArray array = new JSONArray();
            for (String uid : target) {
                array.put(uid);
            }

            JsonUtils.put(body, "target", array);
        }

        JsonUtils.put(body, "qos", qosReport.toString());

        signalClient.sendMessage(SignalType.SEND_QOS_MESSAGE, body, this);
    }

    private void notifyError(OperationResult errorResult) {
        if (roomListener != null) {
            roomListener.onError(errorResult);
        }
    }

    /**
     * For 20102 the room is left and the error is re-reported as 20111, keeping the original
     * message. For 10052 auto-reconnect is switched off and connectToServer is retried after 1000
     * ms on handler without leaving the room. Any other code leaves the room and reports the
     * original error.
     */
    private void handleAuthError(OperationResult errorResult) {
        Logging.e(TAG, "handleAuthError() " + errorResult.toString());

        int resultCode = errorResult.getErrorCode();

        if (resultCode == 20102) {
            leaveRoom(LeaveReason.LOCAL);
            OperationResult result = new OperationResult(20111, errorResult.getErrorMessage());
            notifyError(result);
        } else if (resultCode == 10052) {
            signalClient.setAutoReconnect(false);
            handler.postDelayed(this::connectToServer, 1000);
        } else{
            leaveRoom(LeaveReason.LOCAL);
            notifyError(errorResult);
        }
    }

    /**
     * Null array entries are skipped, and a null array gives an empty list.
     */
    private List<QNCustomMessage> parseCustomMessages(JSONArray messageArray) {
        List<QNCustomMessage> customMessages = new LinkedList<>();
        if (messageArray == null) {
            return customMessages;
        }

        for (int i=0; i<messageArray.length(); i++) {
            JSONObject msg = messageArray.optJSONObject(i);
            QNCustomMessage customMessage = parseCustomMessage(msg);
            if (customMessage != null) {
                customMessages.add(customMessage);
            }
        }

        return customMessages;
    }

    /**
     * Raises lastMessageSn as a side effect, so the next AUTH request can carry the newest
     * sequence seen. For example, with lastMessageSn at 7, a message with msgsn 9 raises it to 9
     * and one with msgsn 5 leaves it alone.
     */
    private QNCustomMessage parseCustomMessage(JSONObject message) {
        if (message == null) {
            Logging.w(TAG, "skip, empty custom message info");
            return null;
        }

        String messageId = message.optString("msgid");
        String userId = message.optString("playerid");
        String messageText = message.optString("text");
        long sendTime = message.optLong("msgts");
        long msgSn = message.optLong("msgsn");
        if (this.lastMessageSn < msgSn) {
            this.lastMessageSn = msgSn;
        }

        return new QNCustomMessage(messageId, userId, messageText, sendTime);
    }

    /**
     * The "qos" field holds a JSON string, as sendQosMessage writes it. One report is built per
     * "tracks_qos" entry, and each takes the payload-level networkGrade. Any kind other than
     * "VIDEO" counts as audio, and "lostRate" goes into the loss field for that kind. On a
     * JSONException the reports built so far are returned, so a missing "qos" gives an empty list.
     */
    private List<QNStatisticsReport> parseQosReports(JSONObject qosItem) {
        if (qosItem == null) {
            Logging.w(TAG, "skip, empty qos message info");
            return null;
        }

        List<QNStatisticsReport> reports = new ArrayList<>();
        String userId = qosItem.optString("playerid");
        String qosInfo = qosItem.optString("qos");
        JSONObject qos = null;
        if (qosInfo != null) {
            try {
                qos = new JSONObject(qosInfo);
                int networkGrade = qos.optInt("networkGrade");

                JSONArray jsonArray = qos.optJSONArray("tracks_qos");
                for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
                    QNStatisticsReport report = new QNStatisticsReport();

                    report.userId = userId;
                    report.networkGrade = QNNetworkGrade.valueOf(networkGrade);

                    JSONObject item = jsonArray.optJSONObject(i);

                    report.trackId = item.optString("track");
                    report.rtt = item.optInt("rtt");
                    report.trackKind = item.optString("kind").equalsIgnoreCase("VIDEO") ? QNTrackKind.VIDEO : QNTrackKind.AUDIO;
                    if (report.trackKind.equals(QNTrackKind.VIDEO)) {
                        report.videoPacketLostRate = item.optInt("lostRate");
                    } else {
                        report.audioPacketLostRate = item.optInt("lostRate");
                    }

                    reports.add(report);
                }
            } catch (JSONException e) {
                Logging.w(TAG, "parse qos error " + e.toString());
            }
        }

        return reports;
    }

    /**
     * Entries without a "trackid", or whose track is not known as a remote track, are skipped.
     * "fractionLost" is stored in the audio or video loss field according to the known track's
     * kind.
     */
    private List<QNStatisticsReport> parseTrackStats(JSONArray array) {
        List<QNStatisticsReport> statItems = new ArrayList<>();

        for(int i=0;i<array.length();i++) {
            JSONObject item = array.optJSONObject(i);
            String trackId = (item != null) ? item.optString("trackid") : null;

            if (trackId == null || trackId.isEmpty()) {
                continue;
            }

            QNTrackInfo remoteTrack = getRemoteTrack(trackId);
            if(remoteTrack == null) {
                continue;
            }

            QNStatisticsReport statItem = new QNStatisticsReport();
            statItem.userId = remoteTrack.getUserId();
            statItem.trackId = remoteTrack.getTrackId();

            if (remoteTrack.isAudio()) {
                statItem.audioPacketLostRate = item.optInt("fractionLost");
                statItem.trackKind = QNTrackKind.AUDIO;
            } else {
                statItem.videoPacketLostRate = item.optInt("fractionLost");
                statItem.trackKind = QNTrackKind.VIDEO;
            }
            statItems.add(statItem);
        }
        return statItems;
    }

    /**
     * Runs on handler. Every AUTH response is reported with its latency from authStartTime before
     * success or error handling begins. Other response types are ignored.
     */
    private void handleResponse(SignalType type, OperationResult errorResult, int code, JSONObject data) {
        if (type == SignalType.AUTH) {
            QosManager.getInstance().reportSignalAuth(authStartTime, errorResult, token);
            if(code == 0) {
                handleAuthSuccess(data);
            } else {
                handleAuthError(errorResult);
            }
        } else if (type == SignalType.GET_TRACK_PUB_STAT) {
            handleTrackPubStats(errorResult, data);
        } else if (type == SignalType.CREATE_FORWARD_JOB) {
            handleForwardJobResult(errorResult, data);
        }
    }

    /**
     * Only failures are handled here. A successful creation is reported when the
     * FORWARD_JOB_CONNECTED notification arrives.
     */
    private void handleForwardJobResult(OperationResult result, JSONObject data) {
        if (result.getErrorCode() != 0) {
            Logging.w(TAG, "CreateForwardJob fail: " + result.toString());

            String forwardJobId = data.optString("id");
            Long start = forwardJobStartTimes.remove(forwardJobId);
            if (null == start) {
                start = System.currentTimeMillis();
            }
            QosManager.getInstance().reportCreateForwardJob(start, System.currentTimeMillis(), forwardJobId, result);

            notifyError(result);
        }
    }

    /**
     * Runs on handler through PublisherSdpListener. A pending token is preferred and consumed
     * once. The reconnect token and message sequence are included only when positive, and
     * "supporttcc" only under the TCC BWE policy.
     */
    private void sendAuthRequest(String capsdp) {
        authStartTime = System.currentTimeMillis();
        JSONObject authRequest = new JSONObject();
        if(!TextUtils.isEmpty(pendingToken)) {
            JsonUtils.put(authRequest, "token", pendingToken);
            pendingToken = null;
        } else {
            JsonUtils.put(authRequest, "token", token);
        }

        if(reconnectToken > 0) {
            JsonUtils.put(authRequest, "reconntoken", reconnectToken);
        }

        JsonUtils.put(authRequest, "playerdata", userData);
        JsonUtils.put(authRequest, "agent", DeviceUtils.getDeviceName() + "_sdk_" + Build.VERSION.SDK_INT);
        JsonUtils.put(authRequest, "sdkversion", "3.0.2");
        JsonUtils.put(authRequest, "capsdp", capsdp);

        if(lastMessageSn > 0) {
            JsonUtils.put(authRequest, "msgsn", lastMessageSn);
        }

        JsonUtils.put(authRequest, "supportdomain", Boolean.TRUE);
        if(QNRTCSetting.BWEPolicy.TCC.equals(settings.getBWEPolicy())) {
            JsonUtils.put(authRequest, "supporttcc", Boolean.TRUE);
        }

        signalClient.sendMessage(SignalType.AUTH, authRequest, this, 3000);
    }

    /**
     * The start time keyed by the job id is what the connected notification and the failure
     * response later measure against.
     */
    public void createForwardJob(QNForwardJob job) {
        signalClient.sendMessage(SignalType.CREATE_FORWARD_JOB, job.toJsonObject(), this);
        forwardJobStartTimes.put(job.getForwardJobId(), System.currentTimeMillis());
    }

    /**
     * Keeps the items of a that b does not contain, in a's order and with a's duplicates,
     * comparing with equals; the cost is the product of the two list sizes. For example,
     * subtracting [B] from [A, B, A] gives [A, A].
     */
    public static <E> List<E> subtractLists(List<E> a, List<E> b) {
        List<E> results = new ArrayList<>();

        for (E item : a) {
            if (b.contains(item)) {
                continue;
            }

            results.add(item);
        }

        return results;
    }

    /**
     * delay becomes the largest positive rtt and minPacketLost the largest positive loss rate of
     * either kind. Each threshold check uses strictly greater, so rtt 90 with loss 3 grades FAIR,
     * while rtt 40 with loss 1 stays EXCELLENT. A 2G or 3G connection forces POOR, and null or
     * empty input gives INVALID.
     */
    private QNNetworkGrade computeNetworkGrade(List<QNStatisticsReport> reports) {
        QNNetworkGrade grade = QNNetworkGrade.INVALID;
        if(reports == null || reports.size() == 0){
            return grade;
        }

        int delay = 0;
        int minPacketLost = 0;
        for(QNStatisticsReport report:reports) {
            if(report.rtt > 0 && report.rtt > delay) {
                delay = report.rtt;
            }

            if (report.trackKind.equals(QNTrackKind.AUDIO) && report.audioPacketLostRate > 0 && report.audioPacketLostRate > minPacketLost) {
                minPacketLost = report.audioPacketLostRate;
            }
            if (report.trackKind.equals(QNTrackKind.VIDEO) && report.videoPacketLostRate > 0 && report.videoPacketLostRate > minPacketLost) {
                minPacketLost = report.videoPacketLostRate;
            }
        }

        boolean is2g = false;
        if(networkType != null && (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G))) {
            is2g = true;
        }

        grade = QNNetworkGrade.EXCELLENT;
        if (delay > 100 || minPacketLost > 9) {
            grade = QNNetworkGrade.POOR;
        } else if (delay > 80 || minPacketLost > 5) {
            grade = QNNetworkGrade.FAIR;
        } else if(delay > 40 || minPacketLost > 1) {
            grade = QNNetworkGrade.GOOD;
        }

        if(is2g) {
            grade = QNNetworkGrade.POOR;
        }

        return grade;
    }

    /**
     * Bridges media engine callbacks into the room. The local description is handed to handler, so
     * the AUTH request is built on the room thread.
     */
    public class PublisherSdpListener implements MediaEngine.SdpListener {

        private PublisherSdpListener() {}

        @Override
        public void onLocalDescription(SessionDescription description) {
            Logging.d(TAG, "cap:" + description.toString());
            handler.post(() -> applyLocalDescription(description));
        }

        private void applyLocalDescription(SessionDescription description) {
            sendAuthRequest(description.description);
        }

        @Override
        public void onError(OperationResult errorResult) {
            // Engine errors go straight to the listener on the engine's thread, not through
            // handler.
            notifyError(errorResult);
        }
    }

    /**
     * Entries that are null or lack "trackid" are skipped. The kind stays unset unless it reads
     * AUDIO or VIDEO, ignoring case. Muted, version id and profiles are set only when present.
     */
    public static List<RemoteTrackInfo> parseTrackInfos(JSONArray tracksInfo) {
        List<RemoteTrackInfo> tracks = new ArrayList<>();
        if (tracksInfo == null) {
            return tracks;
        }

        for (int i = 0; i < tracksInfo.length(); ++i) {
            JSONObject json = tracksInfo.optJSONObject(i);
            if (json == null) {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }

            String trackId = json.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }

            RemoteTrackInfo trackInfo = new RemoteTrackInfo();
            trackInfo.setTrackId(trackId);
            String playerId = json.optString("playerid");
            trackInfo.setPlayerId(playerId);

            String tag = json.optString("tag");
            trackInfo.setTag(tag);
            trackInfo.setMaster(json.optBoolean("master"));

            String kind = json.optString("kind");
            if ("AUDIO".equalsIgnoreCase(kind)) {
                trackInfo.setKind(QNTrackKind.AUDIO);
            } else if ("VIDEO".equalsIgnoreCase(kind)) {
                trackInfo.setKind(QNTrackKind.VIDEO);
            }

            if (json.has("muted")) {
                trackInfo.setMuted(json.optBoolean("muted"));
            }

            if (json.has("versionid")) {
                trackInfo.setVersionId(json.optString("versionid"));
            }

            if (json.has("profiles")) {
                JSONArray profiles = json.optJSONArray("profiles");
                trackInfo.setProfiles(new ArrayList<>(RemoteTrackInfo.parseProfiles(profiles)));
            }

            tracks.add(trackInfo);
        }

        return tracks;
    }

    /**
     * Keeps only entries whose playerid equals playerId. Unlike parseTrackInfos, it reads neither
     * version ids nor profiles.
     */
    public static List<TrackInfo> parseTracksForPlayer(String playerId, JSONArray tracksInfo) {
        List<TrackInfo> tracks = new ArrayList<>();
        if (tracksInfo == null) {
            return tracks;
        }

        for (int i = 0; i < tracksInfo.length(); ++i) {
            JSONObject json = tracksInfo.optJSONObject(i);
            if (json == null) {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }

            String trackId = json.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }

            String uid = json.optString("playerid");
            if (TextUtils.isEmpty(uid) || !uid.equals(playerId)) {
                continue;
            }

            TrackInfo trackInfo = new TrackInfo();
            trackInfo.setTrackId(trackId);
            trackInfo.setPlayerId(uid);

            String tag = json.optString("tag");
            trackInfo.setTag(tag);
            trackInfo.setMaster(json.optBoolean("master"));

            String kind = json.optString("kind");
            if ("AUDIO".equalsIgnoreCase(kind)) {
                trackInfo.setKind(QNTrackKind.AUDIO);
            } else if ("VIDEO".equalsIgnoreCase(kind)) {
                trackInfo.setKind(QNTrackKind.VIDEO);
            }

            if (json.has("muted")) {
                trackInfo.setMuted(json.optBoolean("muted"));
            }

            tracks.add(trackInfo);
        }

        return tracks;
    }

    /**
     * A missing "playerid" yields a player with an empty id, and only a null object returns null.
     */
    public static RemotePlayer parseRemotePlayer(JSONObject playerInfo) {
        if (playerInfo == null) {
            Logging.w(TAG, "skip, empty player info");
            return null;
        }

        String userId = playerInfo.optString("playerid");
        String userData = playerInfo.optString("playerdata");
        return new RemotePlayer(userId, userData);
    }

    /**
     * Drops null entries and the entry whose id equals selfUserId, so the result holds only remote
     * players.
     */
    public static List<RemotePlayer> parsePlayers(JSONArray playersInfo, String selfUserId) {
        List<RemotePlayer> players = new ArrayList<>();
        if (playersInfo == null) {
            return players;
        }

        for (int i=0; i<playersInfo.length(); i++) {
            JSONObject player = playersInfo.optJSONObject(i);
            RemotePlayer remotePlayer = parseRemotePlayer(player);
            if (remotePlayer == null) {
                continue;
            }

            if (remotePlayer.getId().equals(selfUserId)) {
                continue;
            }
            players.add(remotePlayer);
        }

        return players;
    }

    /**
     * Forwards transport events to roomListener, handing over copies of the track lists so the
     * listener cannot change the transports' lists.
     */
    public class RoomTransportListener implements TransportListener {

        private RoomTransportListener() {}

        @Override
        public void onTransportReady(String id) {
            if (roomListener != null) {
                roomListener.onTransportReady(id);
            }
        }

        @Override
        public void onLocalTracksAdded(List<MediaTrack> tracks) {
            if(roomListener != null) {
                roomListener.onLocalPublished(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onTrackFailed(List<MediaTrack> tracks) {
            if(roomListener != null) {
                roomListener.onLocalPublishFailed(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onLocalTracksRemoved(List<MediaTrack> tracks) {
            if(roomListener != null) {
                roomListener.onLocalUnpublished(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onLocalTracksMuted(List<MediaTrack> muteTracks) {
            if(roomListener != null) {
                roomListener.onLocalTracksMuted(new ArrayList<>(muteTracks));
            }
        }

        @Override
        public void onLocalTracksUnmuted(List<MediaTrack> unmuteTracks) {
            if(roomListener != null) {
                roomListener.onLocalTracksMuted(new ArrayList<>(unmuteTracks));
            }
        }

        /**
         * Each player keeps only its own tracks through filterTracks, and the listener is called
         * once per player with a non-empty result.
         */
        @Override
        public void onRemoteTracksUnmuted(List<RemoteTrackInfo> unmuteTracks) {
            if(roomListener == null) {
                return;
            }

            List<RemotePlayer> players = copyRemotePlayers();
            for (RemotePlayer player: players) {
                List<RemoteTrackInfo> tracks = player.filterTracks(unmuteTracks);

                if (tracks.isEmpty()) {
                    continue;
                }

                roomListener.onSubscribed(player.getId(), new ArrayList<>(tracks));
            }
        }

        @Override
        public void onRemoteTracksUpdated(List<RemoteTrackInfo> updateTracks) {
        }

        @Override
        public void onError(OperationResult error) {
            notifyError(error);
        }

        /**
         * Builds the same payload that parseQosReports reads: a computed networkGrade plus one
         * entry per report. It is broadcast with a null target and an empty msgid, so neither
         * field is sent. An empty report list sends nothing.
         */
        @Override
        public void onNetworkStats(List<QNStatisticsReport> reports) {
            if(reports.size() > 0) {
                JSONObject qos = new JSONObject();
                JsonUtils.put(qos, "networkGrade", computeNetworkGrade(reports).getValue());
                JSONArray tracks_qos = new JSONArray();

                for (QNStatisticsReport report:reports) {
                    tracks_qos.put(report.toQosJsonObject());
                }

                JsonUtils.put(qos, "tracks_qos", tracks_qos);
                sendQosMessage(null, "", qos);
            }
        }

        /**
         * Only this user's own reports are graded from their own rtt and loss. Reports about other
         * users are marked INVALID.
         */
        @Override
        public void onStatisticsReport(QNStatisticsReport report) {
            if(roomListener != null) {
                if(report.userId.equals(RtcRoom.this.userId)) {
                    report.networkGrade = computeNetworkGrade(Collections.singletonList(report));
                }else {
                    report.networkGrade = QNNetworkGrade.INVALID;
                }

                roomListener.onStatisticsUpdated(report);
            }
        }

        @Override
        public void onMediaTrackReady(String trackId, MediaStreamTrack mediaStreamTrack) {
            if (roomListener != null) {
                roomListener.onRemoteTrackAdded(trackId, mediaStreamTrack);
            }
        }
    }

    /**
     * Keeps networkType current for computeNetworkGrade. It is registered in the constructor and
     * removed in destroy.
     */
    public class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {

        private NetworkTypeObserver() {}

        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            networkType = connectionType;
        }
    }
}
