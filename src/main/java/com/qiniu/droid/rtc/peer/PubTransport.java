/*
 * Manages the publishing side of a WebRTC session: one PeerConnection that sends local audio and
 * video tracks to a media server, negotiated through signaling messages. The server's answer is
 * never received as SDP; remoteSdp builds it locally from each local offer and the server's JSON
 * replies. Public entry points run on any thread and only post work to the handler, where the
 * internal steps wait on signaling and SDP calls one at a time. A server-assigned session id marks
 * the pub-pc as created: adding tracks creates the pc first when there is no id. Failures are
 * sorted by error code into retry-after-1-second, park-until-signaling-returns, or
 * report-to-listener.
 */
package com.qiniu.droid.rtc.peer;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalNotifyListener;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.track.EncodingProfile;
import com.qiniu.droid.rtc.room.MediaTrack;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtn.sdp.PubRemoteSdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.FrameEncryptorImpl;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PubTransport extends BasePeerConnection {
    private static final String TAG = "RTCPubTransport";

    /**
     * Tracks that could not be published while the signaler was not authorized, keyed by
     * MediaTrack.getId(); resumeStreams() drains them, and remove and mute requests handle them
     * locally without signaling.
     */
    public Map<String, MediaTrack> pendingTracks;
    /**
     * Tracks the server confirmed, keyed by the id the server returned, because addTracksInternal
     * calls setId(trackid) before inserting; republish, stats, mute and ICE restart all read from
     * this map.
     */
    public Map<String, MediaTrack> tracks;

    /**
     * Builds the remote answer locally from the local offer plus the pub-pc, restart and publish
     * responses; it must be given the first local SDP before it parses the pub-pc response.
     */
    public PubRemoteSdp remoteSdp;

    /**
     * The same rtpCapabilities string goes to the base class and to remoteSdp, so locally built
     * answers match the codecs the base connection was set up with.
     */
    public PubTransport(SignalClient signaler, TransportListener listener, String rtpCapabilities, PeerConnectionFactory pcf) {
        super("RTCPubTransport", signaler, listener, rtpCapabilities, pcf);

        this.remoteSdp = new PubRemoteSdp(rtpCapabilities);
        this.tracks = new HashMap<>();
        this.pendingTracks = new HashMap<>();
    }

    @Override
    public Set<SignalType> getListeners() {
        // The two signal types handled by onNotify and handleSignal; a new HashSet is returned on
        // each call.
        return new HashSet<>(Arrays.asList(SignalType.ON_PUB_PC_DISCONNECTED, SignalType.ON_PUB_PC_RESTART_NOTIFY));
    }

    @Override
    public void onNotify(SignalType type, final JSONObject message) {
        // A closed transport ignores notifications; handleSignal checks isClosed again because the
        // transport can close between posting and running.
        if (isClosed()) {
            return;
        }

        // Runs on the handler so signal handling is ordered with publish, unpublish and mute work
        // already queued.
        handler.post(() -> handleSignal(message, type));
    }

    @Override
    public void republish() {
        // Copies the values so the later handler task is not affected by changes to tracks made
        // before it runs.
        List<MediaTrack> candidates = new ArrayList<>(tracks.values());
        if (candidates.isEmpty()) {
            return;
        }
        Logging.d(TAG, "autoReconnectInternal(), recover published tracks");
        // waitingPublishAck is false, so recovered tracks are published again without an
        // onLocalTracksAdded callback.
        addProducersAsync(candidates, false);
    }

    @Override
    public void destroy() {
        super.destroy();
        // remoteSdp is released after the base teardown, so it stays usable while super.destroy()
        // runs.
        remoteSdp.release();
    }

    @Override
    public void releaseResources() {
        Logging.d(TAG, "pub-pc, closeTransportInternal()");

        // Without a session id the server has no pub-pc to close, so nothing is sent and both maps
        // keep their contents.
        if (TextUtils.isEmpty(getSessionId())) {
            return;
        }

        JSONObject request = new JSONObject();
        JsonUtils.put(request, "pcid", getSessionId());
        signaler.sendNotify(SignalType.PUB_PC_CLOSE, request);
        this.tracks.clear();
        this.pendingTracks.clear();
    }

    @Override
    public void resumeStreams() {
        if (pendingTracks.isEmpty()) {
            return;
        }

        // The copy is taken before pendingTracks.clear(), so the posted publish task still holds
        // every parked track.
        List<MediaTrack> candidates = new ArrayList<>(pendingTracks.values());
        Logging.d(TAG, "handlePendingTracks(), recover pending producers");
        // Unlike republish, these tracks were never confirmed, so publish callbacks are requested.
        addProducersAsync(candidates, true);
        pendingTracks.clear();

        // 回调统计信息
        if (statsListener != null) {
            statsListener.onLocalStats(candidates);
        }
    }

    // PeerConnection 相关调用
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        super.onIceConnectionChange(newState);
        // The first argument true marks this report as coming from the publishing connection.
        QosManager.getInstance().reportIceConnectionState(true, newState.ordinal(), newState.name(), getSessionId());
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }

    @Override
    public OperationResult getPublishResult() {
        // Creates the pub-pc and waits until the server says it is connected. Order: create the
        // PeerConnection, create and set the local offer, send PUB_PC, build the answer, set it,
        // then wait for ON_PUB_PC_CONNECTED. The session id is stored only at the very end, so
        // hasSessionId() stays false after any failure and the next addProducers call starts over.
        // Returns null if interrupted while waiting.
        Logging.d(TAG, "pub-pc, createTransportInternal()");
        try {
            // 1. 创建 pub-pc
            if (!createPeerConnection()) {
                return new OperationResult(20300, "fail to create peerConnection");
            }

            // 2. createOffer and setupLocalDescription
            Logging.d(TAG, "pub-pc, createOffer");
            Result<SessionDescription> offerResult = createOffer(createMediaConstraints());
            if (offerResult.hasError()) {
                return offerResult.error;
            }
            Logging.d(TAG, "pub-pc, setLocalDescription");
            Result<Boolean> localSdpResult = setLocalDescription(offerResult.value);
            if (localSdpResult.hasError()) {
                return localSdpResult.error;
            }

            // 3. 向信令服务器发送 pub-pc 消息，获取服务器返回的 remote answer SDP 信息
            String localSdp = offerResult.value.description;
            // remoteSdp needs the initial offer before parsePubPcResponse can build an answer from
            // it.
            remoteSdp.setLocalSdp(localSdp);
            Logging.d(TAG, "pub-pc, sendPubPcMessage and TransportPolicy : " + transportPolicy.name());
            JSONObject pubPcMessage = new JSONObject();
            JsonUtils.put(pubPcMessage, "sdp", localSdp);
            // Only PREFER_UDP and FORCE_TCP add a policy field; any other policy sends only the
            // sdp.
            switch (transportPolicy) {
                case PREFER_UDP:
                    JsonUtils.put(pubPcMessage, "policy", "preferUdp");
                    break;
                case FORCE_TCP:
                    JsonUtils.put(pubPcMessage, "policy", "forceTcp");
                    break;
                default:
                    // do nothing
                    break;
            }

            long startTime = System.currentTimeMillis();
            Result<JSONObject> pubPcResult = sendSignal(SignalType.PUB_PC, pubPcMessage);
            // The reported timing covers the round trip and is sent on both success and failure,
            // before the error check.
            QosManager.getInstance().reportPublishPc(startTime,
                    System.currentTimeMillis(),
                    null,
                    pubPcResult.error,
                    pubPcResult.value);

            if (pubPcResult.hasError()) {
                return pubPcResult.error;
            }
            // ICE candidates in the response are handled before the pcid check, so they are
            // processed even if the response is then rejected for having no pcid.
            handleIceCandidates(pubPcResult.value);
            Logging.d(TAG, "pub-pc, handlerPubPcResponse : " + pubPcResult.value.toString());
            String remoteId = pubPcResult.value.optString("pcid");
            if (TextUtils.isEmpty(remoteId)) {
                return new OperationResult(20400, "pub-pc, can't find pcid in response!");
            }

            // 4. handler remote answer SDP
            remoteSdp.parsePubPcResponse(pubPcResult.value.toString());

            Logging.d(TAG, "pub-pc, create answer");
            SessionDescription answer = remoteSdp.createAnswer();
            Logging.d(TAG, "pub-pc, setRemoteDescription");
            // Setting the answer and waiting for the server's connected notification are combined
            // here; a timeout comes back as 20102, which addProducersHandler treats as
            // retry-or-park.
            Result<Boolean> remoteSdpResult = awaitPcConnected(setOpusBitrate(answer, null), remoteId);
            if (remoteSdpResult.hasError()) {
                return remoteSdpResult.error;
            }

            // From here on hasSessionId() is true, incoming signals whose pcid matches are
            // accepted, and addProducersHandler goes on to publish tracks.
            setSessionId(remoteId);
            if (reportListener != null) {
                reportListener.onTransportReady(getLocalId());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return new OperationResult(0, "pub-pc, ready.");
    }

    @Override
    public OperationResult getSubscribeResult() {
        // Restarts ICE on the existing pub-pc: asks the server with PUB_PC_RESTART, makes a new
        // offer with IceRestart=true, and sets a locally built answer. No new PeerConnection is
        // created and the session id is left as it is.
        Logging.d(TAG, "restart-ice, restartIceInternal()");
        try {
            // 1. peerConnection 还未初始化或实例销毁
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            // 2. 向信令服务器发送 pub-pc-restart 消息，获取服务器返回的 remote answer SDP 信息
            JSONObject remoteMessage = new JSONObject();
            JsonUtils.put(remoteMessage, "pcid", getSessionId());

            Result<JSONObject> pubPcRestartResult = sendSignal(SignalType.PUB_PC_RESTART, remoteMessage);
            if (pubPcRestartResult.hasError()) {
                return pubPcRestartResult.error;
            }

            Logging.d(TAG, "restart-ice, parse response");
            // The restart response must be parsed before createAnswerForOffer below, which builds
            // the answer from it.
            remoteSdp.parseRestartResponse(pubPcRestartResult.value.toString());

            // 3. 获取 offer
            MediaConstraints constraints;
            // The offer constraints reflect the tracks now published. With audio plus two video
            // tracks, for example, both offer flags become true and simulcastEnabled comes from
            // whichever video track the HashMap yields last.
            if (tracks.isEmpty()) {
                constraints = createMediaConstraints();
            } else {
                boolean offerToReceiveAudio = false;
                boolean offerToReceiveVideo = false;
                boolean simulcastEnabled = false;
                for (MediaTrack mediaTrack : tracks.values()) {
                    if (QNTrackKind.AUDIO.equals(mediaTrack.getTrackKind())) {
                        offerToReceiveAudio = true;
                    } else if (QNTrackKind.VIDEO.equals(mediaTrack.getTrackKind())) {
                        offerToReceiveVideo = true;
                        simulcastEnabled = mediaTrack.isSimulcast();
                    }
                }
                constraints = createOfferConstraints(offerToReceiveAudio, offerToReceiveVideo, simulcastEnabled);
            }
            Logging.d(TAG, "restart-ice, createOffer");
            // 重建 ice
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
            Result<SessionDescription> offerResult = createOffer(constraints);
            if (offerResult.hasError()) {
                return offerResult.error;
            }
            // 4. 设置本地 SDP
            Logging.d(TAG, "restart-ice, setLocalDescription");
            Result<Boolean> localSdpResult = setLocalDescription(offerResult.value);
            if (localSdpResult.hasError()) {
                return localSdpResult.error;
            }
            // 5. handler remote answer SDP
            Logging.d(TAG, "restart-ice, create answer");
            SessionDescription remoteSdpObj = remoteSdp.createAnswerForOffer(offerResult.value.description);

            Logging.d(TAG, "restart-ice, setRemoteDescription");
            // 6. 设置远端 SDP
            Result<Boolean> remoteSdpResult = setRemoteDescription(setOpusBitrate(remoteSdpObj, tracks.values()));
            if (remoteSdpResult.hasError()) {
                return remoteSdpResult.error;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return new OperationResult(0, "pub-pc, restart ice successful.");
    }

    @Override
    public void pollStatus() {
        // Stats are collected only when there is both a connection and a listener to receive them.
        if (peerConnection == null || reportListener == null) {
            return;
        }

        collectStats(new ArrayList<>(tracks.values()));
    }

    @Override
    public void postFailure(final OperationResult error) {
        Logging.e(TAG, error.toString());
        // Logging happens even when closed; only the dispatch is skipped.
        if (isClosed()) {
            return;
        }

        // Errors reach the listener on the handler thread, after any work already queued.
        handler.post(() -> dispatchFailure(error));
    }

    private void dispatchFailure(OperationResult error) {
        if (isClosed()) {
            return;
        }

        if (reportListener != null) {
            reportListener.onError(error);
        }
    }

    /**
     * The public path always asks for publish callbacks; only republish asks for none.
     */
    public void addProducers(final List<MediaTrack> producers) {
        addProducersAsync(producers, true);
    }

    public void addProducersAsync(final List<MediaTrack> producers, final boolean waitingPublishAck) {
        Logging.d(TAG, "addProducers()");

        if (isClosed()) {
            return;
        }

        handler.post(() -> addProducersHandler(producers, waitingPublishAck));
    }

    public void removeProducers(final List<MediaTrack> producers) {
        Logging.d(TAG, "removeProducers()");

        if (isClosed()) {
            return;
        }

        handler.post(() -> removeTracksWithPending(producers));
    }

    public void muteProducers(final List<MediaTrack> producers) {
        Logging.d(TAG, "muteProducers()");

        if (isClosed()) {
            return;
        }

        handler.post(() -> muteTracksWithPending(producers));
    }

    public void setLocalVideoSei(List<MediaTrack> producers, String msg, int repeatCount) {
        Logging.i(TAG, "setLocalVideoSEI : msg = " + msg + " repeatCount = " + repeatCount);
        if (producers == null) {
            Logging.w(TAG, "send sei message, producers can not be null");
            return;
        }

        // Writes the SEI text and repeat count into every encoding of each track's sender, so all
        // simulcast layers carry the same message. Tracks with no matching sender are skipped
        // without a log.
        handler.post(() -> {
            // 当前 pc 是否存在
            if (peerConnection == null) {
                Logging.w(TAG, "setLocalVideoSEI no valid pc exist");
                return;
            }

            for (MediaTrack mediaTrack : producers) {
                RtpSender rtpSender = findSenderById(peerConnection.getSenders(), mediaTrack.getId());
                if (rtpSender != null) {
                    RtpParameters rtpParameters = rtpSender.getParameters();
                    List<RtpParameters.Encoding> encodings = rtpParameters.encodings;
                    for (int i = 0; i < encodings.size(); i++) {
                        RtpParameters.Encoding encoding = encodings.get(i);
                        encoding.sei_content = msg;
                        encoding.sei_times = repeatCount;
                    }
                    // Encoding changes take effect only when the modified parameters are set back
                    // on the sender.
                    rtpSender.setParameters(rtpParameters);
                }
            }

        });
    }


    public Collection<MediaTrack> getPublishedTracks() {
        // A live view of the map, not a copy, so later publishes and removals show through it.
        return this.tracks.values();
    }

    /**
     * Runs on the handler. When there is no session id it first creates the pub-pc, sorting a
     * failure by code: 20102, the connected-notification timeout, defers; 20300, 10053 and 20400
     * become a 20500 failure; 10052 and 10055 retry after 1 s; anything else is reported as is. A
     * null result from an interrupted wait matches no branch, and the later hasSessionId() check
     * decides. An empty producer list still creates the pc.
     */
    private void addProducersHandler(final List<MediaTrack> producers, boolean waitingPublishAck) {
        if (isClosed()) {
            return;
        }

        // 1. 创建 pub-pc
        if (!hasSessionId()) {
            OperationResult pcResult = getPublishResult();
            if (pcResult != null && !pcResult.isSuccess()) {
                if (pcResult.getErrorCode() == 20102) {
                    Logging.w(TAG, pcResult.toString());
                    deferPublish(producers);
                } else if (pcResult.getErrorCode() == 20300
                        || pcResult.getErrorCode() == 10053
                        || pcResult.getErrorCode() == 20400) {
                    Logging.e(TAG, "pub-pc, param error, sdk dev, please check!!!!");
                    postFailure(new OperationResult(20500, pcResult.getErrorMessage()));
                } else if (pcResult.getErrorCode() == 10052
                        || pcResult.getErrorCode() == 10055) {
                    Logging.w(TAG, pcResult.toString());
                    // pub-pc 1秒后重试
                    handler.postDelayed(() -> retryPublishOnTimeout(producers), 1000);
                } else {
                    postFailure(pcResult);
                }
                return;
            }
        }

        // 2. 判空
        if (producers == null || producers.isEmpty()) {
            Logging.d(TAG, "pub-tracks, skip pub empty producers");
            return;
        }

        // 3. 发布 producer
        if (hasSessionId()) {
            OperationResult pubResult = addTracksInternal(producers, waitingPublishAck);
            if (pubResult != null && !pubResult.isSuccess()) {
                // 如果失败,将已经添加到 peerConnection 的 RtpSender 删除
                removeSendersForTracks(producers);

                // Apart from 10052/10055, 10061 and 20102, every failure code reports the tracks
                // through onTrackFailed before the error.
                if (pubResult.getErrorCode() == 20102) {
                    Logging.w(TAG, pubResult.toString());
                    deferPublish(producers);
                } else if (pubResult.getErrorCode() == 10063) {
                    Logging.e(TAG, "pub-tracks, state error, sdk user, please check!!!!");
                    if (reportListener != null) {
                        reportListener.onTrackFailed(producers);
                    }
                    postFailure(new OperationResult(
                            20500,
                            pubResult.getErrorMessage()));
                } else if (pubResult.getErrorCode() == 20300
                        || pubResult.getErrorCode() == 10051
                        || pubResult.getErrorCode() == 10053
                        || pubResult.getErrorCode() == 20400) {
                    Logging.e(TAG, "pub-tracks, state error, sdk dev, please check!!!!");
                    if (reportListener != null) {
                        reportListener.onTrackFailed(producers);
                    }
                    postFailure(new OperationResult(
                            20500,
                            pubResult.getErrorMessage()));
                } else if (pubResult.getErrorCode() == 10052
                        || pubResult.getErrorCode() == 10055) {
                    Logging.w(TAG, pubResult.toString());
                    // Like the other delayed retries, this runs addProducers again, which
                    // recreates the pc if the session id has since been cleared.
                    handler.postDelayed(() -> republishOnReconnect(producers), 1000);
                } else if (pubResult.getErrorCode() == 10061) {
                    Logging.w(TAG, pubResult.toString());
                    handler.postDelayed(() -> retryAddTracks(producers), 1000);
                } else {
                    if (reportListener != null) {
                        reportListener.onTrackFailed(producers);
                    }
                    postFailure(pubResult);
                }
            }
        } else {
            Logging.e(TAG, "pub-tracks, skip because of failure when creating pub-pc");
        }
    }

    /**
     * With signaling down, tracks are parked in pendingTracks until resumeStreams(); tracks
     * already published are not parked again. Otherwise a republish runs after 1 s through
     * addProducers, with publish callbacks.
     */
    private void deferPublish(final List<MediaTrack> producers) {
        // The signaler's authorization decides between parking the tracks and retrying them.
        if (!signaler.isAuthorized()) {
            if (producers == null || producers.isEmpty()) {
                return;
            }

            Logging.w(TAG, "pub-pc, skip auto publish. add track to pending list. waiting for signal reconnected.");
            for (MediaTrack tmp : producers) {
                // Skipping tracks already in tracks keeps a confirmed track from being published a
                // second time by resumeStreams.
                if (tracks.containsKey(tmp.getId())) {
                    continue;
                }
                pendingTracks.put(tmp.getId(), tmp);
            }
        } else {
            // 如果发布 Producer 失败,等待1秒后,重新发布 Producer
            Logging.w(TAG, "pub-pc, schedule auto rePublish in case signal timeout");
            // 稍后重新发布
            handler.postDelayed(() -> retryPublish(producers), 1000);

            // Listeners get the stats call on the retry path only; the parked path reports through
            // resumeStreams later.
            if (statsListener != null) {
                statsListener.onLocalStats(producers);
            }
        }
    }

    /**
     * Each of these four delayed retries calls addProducers with the same list, going through the
     * whole pipeline again with publish callbacks on.
     */
    private void retryPublishOnTimeout(final List<MediaTrack> producers) {
        addProducers(producers);
    }

    private void republishOnReconnect(final List<MediaTrack> producers) {
        addProducers(producers);
    }

    private void retryAddTracks(final List<MediaTrack> producers) {
        addProducers(producers);
    }

    private void retryPublish(final List<MediaTrack> producers) {
        addProducers(producers);
    }

    /**
     * Pending tracks are removed locally: they leave pendingTracks, leave the caller's list, and
     * are reported as removed without any signaling. If every requested track was pending, nothing
     * is sent. Example: asked to remove A (pending) and B (published), A is reported at once and
     * only B goes to UNPUB_TRACKS.
     */
    private void removeTracksWithPending(final List<MediaTrack> producers) {
        if (isClosed()) {
            return;
        }

        if (producers == null || producers.isEmpty()) {
            Logging.d(TAG, "pub-tracks, skip remove pub empty producers");
            return;
        }

        List<MediaTrack> holder = new ArrayList<>(pendingTracks.values());
        List<MediaTrack> working = new ArrayList<>();
        for (MediaTrack tmp : holder) {
            // List.remove uses MediaTrack.equals and removes items from the caller's list.
            if (producers.remove(tmp)) {
                pendingTracks.remove(tmp.getId());
                working.add(tmp);
            }
        }

        if (!working.isEmpty() && reportListener != null) {
            reportListener.onLocalTracksRemoved(working);
        }

        if (producers.isEmpty()) {
            Logging.d(TAG, "pub-tracks, skip remove pub producers all in pending");
            return;
        }

        // 2. 取消发布 producer
        OperationResult unpubResult = removeTracksInternal(producers);
        if (unpubResult != null && !unpubResult.isSuccess()) {
            Logging.e(TAG, unpubResult.toString());
            // Only a 20102 failure removes the tracks locally anyway; other failures leave tracks
            // and senders unchanged and are only logged.
            if (unpubResult.getErrorCode() == 20102) {
                // 信令超时, 仍在本地移除这些 track
                List<MediaTrack> result = new ArrayList<>();
                for (MediaTrack tmp : producers) {
                    tracks.remove(tmp.getId());
                    if (peerConnection != null) {
                        RtpSender rtpSender = findSenderById(peerConnection.getSenders(), tmp.getId());
                        if (rtpSender != null) {
                            peerConnection.removeTrack(rtpSender);
                        } else {
                            Logging.w(TAG, "can't find rtpSender for " + tmp.getId());
                        }
                    } else {
                        Logging.w(TAG, "can't find PeerConnection for " + tmp.getId());
                    }
                    result.add(tmp);
                }

                if (reportListener != null) {
                    reportListener.onLocalTracksRemoved(result);
                }
            }
        }
    }

    /**
     * For pending tracks, mute() or unmute() is called according to the track's own isMuted()
     * flag, and no notification is sent. The remaining tracks go to muteTracksInternal, which uses
     * the same flag to update the stored instance.
     */
    private void muteTracksWithPending(final List<MediaTrack> producers) {
        if (isClosed()) {
            return;
        }

        if (producers == null || producers.isEmpty()) {
            Logging.d(TAG, "mute-tracks, skip mute empty producers");
            return;
        }

        // 2. 本地数据
        List<MediaTrack> holder = new ArrayList<>(pendingTracks.values());
        for (MediaTrack tmp : holder) {
            if (producers.remove(tmp)) {
                if (tmp.isMuted()) {
                    tmp.mute();
                } else {
                    tmp.unmute();
                }
            }
        }


        if (producers.isEmpty()) {
            Logging.d(TAG, "mute-tracks, skip mute producers all in pending");
            return;
        }

        // 3. 设置 mute 属性
        muteTracksInternal(producers);
    }

    /**
     * Adds a sender for each open track, renegotiates with a new offer, sends PUB_TRACKS, applies
     * the locally built answer, then records the tracks the server accepted under their
     * server-assigned ids. An empty response tracks array is an error; an item with status false
     * is only logged. A result with code 0 can still mean that none or only some tracks were
     * added. Returns null if interrupted.
     */
    private OperationResult addTracksInternal(final List<MediaTrack> producers, boolean waitingPublishAck) {
        Logging.d(TAG, "pub-tracks, addProducersInternal()");
        try {
            // 1. 检测 peerConnection 是否存在
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            // 2. 本地数据
            boolean offerToReceiveAudio = false;
            boolean offerToReceiveVideo = false;
            boolean simulcastEnabled = false;

            Map<String, MediaTrack> localTracks = new HashMap<>();
            for (MediaTrack producer : producers) {
                // Closed tracks get no sender and are never put in localTracks, so they cannot be
                // recorded as published.
                if (producer.isClosed()) {
                    Logging.w(TAG, "pub-tracks, producer already closed. " + producer.getId());
                    continue;
                }
                if (producer.isAudio()) {
                    offerToReceiveAudio = true;
                } else if (producer.isVideo()) {
                    offerToReceiveVideo = true;
                    simulcastEnabled = producer.isSimulcast();
                }
                OperationResult trackResult = addTrackInternal(producer.getTrack(),
                        Collections.singletonList(producer.getId()), producer);
                // localTracks is keyed by the id from before publishing, which is what the server
                // sends back as localid.
                if (trackResult.isSuccess()) {
                    localTracks.put(producer.getId(), producer);
                }
            }

            // If no sender could be added (for example all closed or every addTrack gave 10064),
            // no offer or signal is sent and the call counts as successful.
            if (localTracks.isEmpty()) {
                return new OperationResult(0, "pub-tracks, skip for empty candidates.");
            }

            // 3. 创建和设置 sdp
            Logging.d(TAG, "pub-tracks, createOffer");

            Result<SessionDescription> offerResult = createOffer(
                    createOfferConstraints(offerToReceiveAudio, offerToReceiveVideo, simulcastEnabled));
            if (offerResult.hasError()) {
                return offerResult.error;
            }
            Logging.d(TAG, "pub-tracks, setLocalDescription");
            Result<Boolean> localSdpResult = setLocalDescription(offerResult.value);
            if (localSdpResult.hasError()) {
                return localSdpResult.error;
            }

            // 4. 发送发布 tracks 请求
            Logging.d(TAG, "pub-tracks, sendPubTracksMessage");
            JSONObject pubTracksMessage = new JSONObject();
            JSONArray message = new JSONArray();
            // The request lists every producer passed in, including closed ones and those whose
            // sender failed.
            for (MediaTrack producer : producers) {
                message.put(producer.toPublishJson());
            }
            JsonUtils.put(pubTracksMessage, "tracks", message);
            JsonUtils.put(pubTracksMessage, "sdp", offerResult.value.description);
            long pubTrackStartTime = System.currentTimeMillis();
            Result<JSONObject> pubTracksResult = sendSignal(SignalType.PUB_TRACKS, pubTracksMessage);
            if (pubTracksResult.hasError()) {
                QosManager.getInstance().reportPublishTracks(pubTrackStartTime, System.currentTimeMillis(),
                        producers, pubTracksResult.error);
                return pubTracksResult.error;
            }

            // 5. 解析服务器返回的结果
            JSONArray jTracks = pubTracksResult.value.optJSONArray("tracks");
            if (jTracks == null || jTracks.length() == 0) {
                return new OperationResult(20400, "pub-tracks, response empty tracks");
            }

            // 6. 服务端 媒体流协商 的 sdp 信息
            Logging.d(TAG, "pub-tracks, create answer");
            SessionDescription answer = remoteSdp.createAnswerForOffer(offerResult.value.description);

            Logging.d(TAG, "pub-tracks, setRemoteDescription");
            // The Opus bitrate step sees both the tracks already published and the new ones, so
            // existing audio tracks keep their settings in the new answer.
            HashSet<MediaTrack> mediaTracks = new HashSet<>(tracks.values());
            mediaTracks.addAll(producers);
            answer = setOpusBitrate(answer, mediaTracks);

            Result<Boolean> remoteSdpResult = setRemoteDescription(answer);
            if (remoteSdpResult.hasError()) {
                return remoteSdpResult.error;
            }

            List<MediaTrack> addedTracks = new ArrayList<>();

            // 7. 处理服务器返回的结果
            for (int i = 0; i < jTracks.length(); ++i) {
                JSONObject jTrackInfo = jTracks.optJSONObject(i);
                if (jTrackInfo == null) {
                    continue;
                }

                String localId = jTrackInfo.optString("localid");
                String trackId = jTrackInfo.optString("trackid");
                boolean status = jTrackInfo.optBoolean("status");
                if (TextUtils.isEmpty(localId) || TextUtils.isEmpty(trackId)) {
                    Logging.w(TAG, "pub-tracks, hash no localid or trackid");
                    continue;
                }

                if (!status) {
                    Logging.e(TAG, "pub-tracks, status fail for track it's localId: " + localId);
                } else {
                    MediaTrack producer = localTracks.get(localId);
                    if (producer == null) {
                        Logging.e(TAG, "pub-tracks, can't find track. localId : " + localId);
                    } else {
                        // The track's id changes from the local id to the server id here, and it
                        // is stored under that new id, which is also the key later removal and
                        // mute lookups use.
                        producer.setId(trackId);
                        tracks.put(producer.getId(), producer);
                        addedTracks.add(producer);
                    }
                }
            }

            // 8. 设置 track 属性
            for (MediaTrack mediaTrack : producers) {
                if (mediaTrack.isVideo()) {
                    RtpSender rtpSender = findSenderById(peerConnection.getSenders(), mediaTrack.getId());
                    if (rtpSender != null) {
                        RtpParameters rtpParams = rtpSender.getParameters();
                        applyEncodingProfiles(mediaTrack, rtpParams);
                        if (!rtpSender.setParameters(rtpParams)) {
                            Logging.e(TAG, "RtpSender.setParameters to " + mediaTrack.getId() + " failed.");
                        }
                    } else {
                        Logging.w(TAG, "can't find rtpSender for " + mediaTrack.getId());
                    }
                }
            }

            QosManager.getInstance().reportPublishTracks(pubTrackStartTime, System.currentTimeMillis(),
                    addedTracks, pubTracksResult.error);
            // 9. 回调接口
            if (waitingPublishAck && reportListener != null && !addedTracks.isEmpty()) {
                reportListener.onLocalTracksAdded(addedTracks);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        return new OperationResult(0, "pub-tracks successful.");
    }

    /**
     * Sets the remote answer, then blocks up to 6 s for a connected or disconnected notification
     * whose pcid matches pcId. Connected sets value true; disconnected or a failed
     * setRemoteDescription sets error 20300. If neither arrives in time, error 20102 is returned.
     * The listener is removed after the wait whatever the outcome.
     */
    private Result<Boolean> awaitPcConnected(SessionDescription sdp, final String pcId)
            throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        SignalNotifyListener listener = (type, message) -> {
            String messagePcId = message.optString("pcid");
            // Notifications for other connections are ignored without counting down, so they
            // cannot end the wait.
            if (TextUtils.isEmpty(messagePcId) || !messagePcId.equals(pcId)) {
                Logging.d(TAG, "pub-pc, receive message doesn't belong to me.");
                return;
            }

            Logging.d(TAG, "pub-pc, " + type.getValue());
            if (type == SignalType.ON_PUB_PC_CONNECTED) {
                result.value = true;
            } else {
                result.error = new OperationResult(20300, "pub-pc, " + type.getValue());
            }
            latch.countDown();
        };
        // The listener is registered before setRemoteDescription so a notification that arrives
        // quickly is not missed.
        signaler.addListener(new HashSet<>(Arrays.asList(SignalType.ON_PUB_PC_CONNECTED,
                SignalType.ON_PUB_PC_DISCONNECTED)), listener);
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                // A successful set does not count down; the wait ends only on the server's
                // notification.
                Logging.d(TAG, "pub-pc, setRemoteDescription success");
            }

            @Override
            public void onSetFailure(String error) {
                result.error = new OperationResult(20300, error);
                latch.countDown();
            }

            @Override
            public void onCreateSuccess(SessionDescription description) {
            }

            @Override
            public void onCreateFailure(String error) {
            }
        }, sdp);

        // The boolean result of await is not used; a timeout is detected by both result fields
        // still being null.
        latch.await(6000, TimeUnit.MILLISECONDS);
        signaler.removeListener(listener);

        if (result.value == null && result.error == null) {
            // 超时仍未收到连接通知
            result.error = new OperationResult(20102, "no pub-pc connected notification");
        }
        return result;
    }

    /**
     * Adds one track to the PeerConnection. Audio tracks with a non-null observer also get a frame
     * encryptor on their sender. A sender with no track, or an IllegalStateException from
     * addTrack, gives 10064.
     */
    private OperationResult addTrackInternal(MediaStreamTrack track, List<String> streamIds,
            FrameEncryptorImpl.EncryptorObserver encryptorObserver) {
        try {
            final RtpSender rtpSender = peerConnection.addTrack(track, streamIds);
            if (track.kind().equals("audio") && encryptorObserver != null) {
                FrameEncryptorImpl frameEncryptor = new FrameEncryptorImpl(encryptorObserver);
                rtpSender.setFrameEncryptor(frameEncryptor);
            }
            if (rtpSender.track() == null) {
                return new OperationResult(10064, "add track empty result !");
            }
        } catch (IllegalStateException e) {
            Logging.e(TAG, "add track " + streamIds + " exception: " + e.toString());
            return new OperationResult(10064, "add track exception: " + e.toString());
        }
        return new OperationResult(0, "add track successful.");
    }

    /**
     * Builds offer constraints: each flag set adds a mandatory OfferToReceive entry with value
     * "false", simulcast adds googNumSimulcastLayers=3, and DtlsSrtpKeyAgreement=true is always
     * added as optional. Example: audio plus simulcast video gives three mandatory entries and one
     * optional.
     */
    public static MediaConstraints createOfferConstraints(boolean offerToReceiveAudio, boolean offerToReceiveVideo,
                                                          boolean simulcastEnabled) {
        MediaConstraints constraints = new MediaConstraints();
        if (offerToReceiveAudio) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        }
        if (offerToReceiveVideo) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
        if (simulcastEnabled) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNumSimulcastLayers",
                    Integer.toString(3)));
        }
        constraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        return constraints;
    }

    /**
     * Sends UNPUB_TRACKS for all producers and removes each track the server lists back: out of
     * tracks, and its sender off the PeerConnection. It then renegotiates a local offer for the
     * tracks that remain. Response items are matched by getTrackId(), while tracks and senders are
     * looked up by getId(). The remote description is not reset here. Returns null if interrupted.
     */
    private OperationResult removeTracksInternal(final List<MediaTrack> producers) {
        Logging.d(TAG, "pub-tracks, removeProducersInternal()");
        try {
            // 1. 检测 peerConnection 是否存在
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            List<MediaTrack> removedTracks = new ArrayList<>();
            Map<String, MediaTrack> removeCandidates = new HashMap<>();
            for (MediaTrack producer : producers) {
                removeCandidates.put(producer.getTrackId(), producer);
            }

            // 2. 取消发布 track
            Logging.d(TAG, "unpub-tracks, sendUnPubTracksMessage");
            JSONObject removeTrackMessage = new JSONObject();
            JSONArray array = new JSONArray();
            for (MediaTrack mediaTrack : producers) {
                array.put(mediaTrack.toUnpublishJson());
            }
            JsonUtils.put(removeTrackMessage, "tracks", array);

            long unpubTrackStartTime = System.currentTimeMillis();
            Result<JSONObject> jResult = sendSignal(SignalType.UNPUB_TRACKS, removeTrackMessage);
            // The timing is reported for both success and failure, before the error check.
            QosManager.getInstance().reportUnpublishTracks(unpubTrackStartTime,
                    System.currentTimeMillis(),
                    producers,
                    jResult.error);
            if (jResult.hasError()) {
                return jResult.error;
            }

            // 3. 服务器返回取消的 track 信息
            JSONArray jTracks = jResult.value.optJSONArray("tracks");
            if (jTracks == null || jTracks.length() == 0) {
                return new OperationResult(20400, "unpub-tracks, response empty tracks");
            }

            // 4. 处理取消的 track , 成功的从本地 tracks 移除
            for (int i = 0; i < jTracks.length(); ++i) {
                JSONObject jTrackInfo = jTracks.optJSONObject(i);
                if (jTrackInfo == null) {
                    Logging.w(TAG, "dummy track info");
                    continue;
                }

                String trackId = jTrackInfo.optString("trackid");
                // Items whose trackid matches none of the requested producers are logged and
                // skipped; those tracks stay published locally.
                MediaTrack producer = removeCandidates.get(trackId);
                if (producer == null) {
                    Logging.w(TAG, "can't find producer from candidates");
                } else {
                    tracks.remove(producer.getId());
                    RtpSender rtpSender = findSenderById(peerConnection.getSenders(), producer.getId());
                    if (rtpSender != null) {
                        peerConnection.removeTrack(rtpSender);
                    } else {
                        Logging.w(TAG, "can't find rtpSender for " + producer.getId());
                    }

                    removedTracks.add(producer);
                }
            }

            // 5. 重新设置本地 SDP
            Logging.d(TAG, "unpub-tracks, createOffer");
            MediaConstraints constraints;
            // When nothing is left published, the base class's default constraints are used
            // instead of per-kind ones.
            if (tracks.isEmpty()) {
                constraints = createMediaConstraints();
            } else {
                boolean offerToReceiveAudio = false;
                boolean offerToReceiveVideo = false;
                boolean simulcastEnabled = false;
                for (MediaTrack mediaTrack : tracks.values()) {
                    if (QNTrackKind.AUDIO.equals(mediaTrack.getTrackKind())) {
                        offerToReceiveAudio = true;
                    } else if (QNTrackKind.VIDEO.equals(mediaTrack.getTrackKind())) {
                        offerToReceiveVideo = true;
                        simulcastEnabled = mediaTrack.isSimulcast();
                    }
                }
                constraints = createOfferConstraints(offerToReceiveAudio, offerToReceiveVideo, simulcastEnabled);
            }
            Result<SessionDescription> offerResult = createOffer(constraints);
            if (offerResult.hasError()) {
                return offerResult.error;
            }

            Logging.d(TAG, "unpub-tracks, setLocalDescription");
            Result<Boolean> localSdpResult = setLocalDescription(offerResult.value);
            if (localSdpResult.hasError()) {
                return localSdpResult.error;
            }

            // Called even when removedTracks is empty, for example when the response matched no
            // producer.
            if (reportListener != null) {
                reportListener.onLocalTracksRemoved(removedTracks);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        return new OperationResult(0, "pub-tracks successful.");
    }

    private void handleSignal(final JSONObject message, SignalType type) {
        if (isClosed()) {
            return;
        }

        // Only messages whose pcid is the current session id are acted on; after the id is cleared
        // for a reconnect, late messages for the old connection are dropped here.
        String from = message.optString("pcid");
        if (TextUtils.isEmpty(from) || !from.equals(getSessionId())) {
            Logging.w(TAG, "receive " + type.getValue() + " message doesn't belong to me. only in reconnect, " +
                    "otherwise, please check!!!!");
            return;
        }

        if (type == SignalType.ON_PUB_PC_DISCONNECTED) {
            if (signaler.isAuthorized()) {
                // Clearing the session id before autoReconnect makes the next addProducers create
                // a new pub-pc. If the signaler is not authorized, the id is kept and nothing is
                // scheduled.
                setSessionId(null);
                handler.post(this::autoReconnect);
            } else {
                Logging.w(TAG, "skip auto reconnect. waiting for signal reconnected.");
            }
        } else if (type == SignalType.ON_PUB_PC_RESTART_NOTIFY) {
            Logging.d(TAG, "on-pubpc-restart-notify");
            QosManager.getInstance().reportLocalMediaStall();
            handler.post(this::restartIce);
        }
    }

    /**
     * Copies each producer's mute flag onto the stored instance in tracks, sends MUTE_TRACKS, and
     * reports the found instances as muted. A signaling error or interruption is only logged, so
     * the listener is told of the mute state either way. Producers not found in tracks are skipped
     * for the local update and callback.
     */
    private void muteTracksInternal(final List<MediaTrack> producers) {

        List<MediaTrack> candidates = new ArrayList<>();
        for (MediaTrack producer : producers) {
            MediaTrack it = tracks.get(producer.getId());
            if (it == null) {
                Logging.w(TAG, "mute-tracks, can't find track");
                continue;
            }

            if (producer.isMuted()) {
                it.mute();
            } else {
                it.unmute();
            }

            candidates.add(it);
        }

        if (candidates.isEmpty()) {
            return;
        }

        // 2. 发送 mute 通知
        try {
            Logging.d(TAG, "mute-tracks, sendMuteTracksNotify()");
            JSONObject muteTracksNotification = new JSONObject();
            JSONArray array = new JSONArray();
            // The notification serializes the producers passed in, not only the found candidates.
            for (MediaTrack mediaTrack : producers) {
                array.put(mediaTrack.toMuteJson());
            }
            JsonUtils.put(muteTracksNotification, "tracks", array);

            long muteTrackStartTime = System.currentTimeMillis();
            Result<JSONObject> jResult = sendSignal(SignalType.MUTE_TRACKS, muteTracksNotification);
            QosManager.getInstance().reportMuteTracks(muteTrackStartTime,
                    System.currentTimeMillis(),
                    candidates,
                    jResult.error);
            if (jResult.hasError()) {
                Logging.d(TAG, jResult.error.toString());
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (reportListener != null) {
            reportListener.onLocalTracksMuted(candidates);
        }
    }

    /**
     * Closed tracks are skipped, which matches addTracksInternal never adding senders for them.
     */
    private void removeSendersForTracks(List<MediaTrack> tracks) {
        Logging.d(TAG, "pub-tracks, recoverPeerConnect()");

        if (peerConnection == null) {
            return;
        }

        for (MediaTrack mediaTrack : tracks) {
            if (mediaTrack.isClosed()) {
                continue;
            }
            // rtpSender 存在
            RtpSender rtpSender = findSenderById(
                    peerConnection.getSenders(),
                    mediaTrack.getId());
            if (rtpSender != null) {
                peerConnection.removeTrack(rtpSender);
            }
        }
    }

    /**
     * Adds one EncodingProfile per sender encoding and sets the user's maximum bitrate on the last
     * encoding. With exactly one encoding, that encoding gets QNTrackProfile.HIGH. With more,
     * encoding i gets QNTrackProfile.values()[i]; for three encodings these are the first three
     * constants in declaration order, and the third also gets the bitrate cap.
     */
    private void applyEncodingProfiles(MediaTrack track, RtpParameters rtpParams) {
        final QNTrackProfile[] profiles = QNTrackProfile.values();

        boolean useSimulcast = rtpParams.encodings.size() == 1;
        for (int i = 0; i < rtpParams.encodings.size(); ++i) {
            RtpParameters.Encoding encoding = rtpParams.encodings.get(i);
            if (i == rtpParams.encodings.size() - 1) {
                // 这一步是设置用户设置的最大码率，非分层中最大的一层的码率限制
                encoding.maxBitrateBps = track.getMaxBitrate();
            }
            EncodingProfile profile = new EncodingProfile(
                    useSimulcast ? QNTrackProfile.HIGH : profiles[i], encoding.ssrc);
            track.addEncodingProfile(profile);
        }
    }

    /**
     * Linear search by RtpSender.id(); an empty or null list, or no match, gives null. id must not
     * be null.
     */
    private RtpSender findSenderById(List<RtpSender> senders, String id) {
        if (senders == null || senders.isEmpty()) {
            return null;
        }

        for (RtpSender rtpSender : senders) {
            if (id.equals(rtpSender.id())) {
                return rtpSender;
            }
        }
        return null;
    }
}
