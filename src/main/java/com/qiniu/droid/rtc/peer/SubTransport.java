/*
 * Manages the receive-side peer connection: it asks the server for a sub-pc over signaling, builds
 * the server's offer locally with SubRemoteSdp, answers it, and renegotiates that one connection
 * whenever tracks are subscribed, unsubscribed or removed by the remote side. The entry points for
 * subscribing, unsubscribing, profile updates and server notices check isClosed and post their
 * work to handler, so signaling round trips and SDP steps run one after another on that handler
 * thread. consumers holds the subscribed tracks by track id, and each new offer is built from that
 * list. pendingTracks holds tracks parked while signaling is not authorized, and resumeStreams
 * adds them again. The sub-pc is created lazily on the first subscribe, and its pcid becomes the
 * session id only after the server confirms the connection; failures are mapped by error code to
 * delayed retries, parking or postFailure.
 */
package com.qiniu.droid.rtc.peer;

import android.text.TextUtils;

import com.qiniu.droid.rtc.room.RemoteTrackInfo;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalNotifyListener;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtn.sdp.SubRemoteSdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.FrameDecryptorImpl;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SubTransport extends BasePeerConnection {
    private static final String TAG = "RTCSubTransport";

    /**
     * The only source of offers on this connection: creation, ICE restart and every subscribe or
     * unsubscribe build the remote description through it.
     */
    public SubRemoteSdp remoteSdp;
    /**
     * Tracks keyed by track id that could not be subscribed while signaling was unauthorized;
     * resumeStreams submits them again and clears this map.
     */
    public Map<String, RemoteTrackInfo> pendingTracks;
    /**
     * Tracks the server accepted, keyed by track id; onAddTrack matches incoming tracks against
     * it, and each renegotiation offers exactly this set.
     */
    public Map<String, RemoteTrackInfo> consumers;

    public SubTransport(SignalClient signalClient, TransportListener transportListener, String rtpCapabilities, PeerConnectionFactory peerConnectionFactory) {
        super(TAG, signalClient, transportListener, rtpCapabilities, peerConnectionFactory);
        // The random suffix is chosen once, because remoteSdp is created only here and lives for
        // the whole transport.
        String streamId = "receive-stream-" + DeviceUtils.randomAbsLong();
        remoteSdp = new SubRemoteSdp(rtpCapabilities, streamId);
        consumers = new HashMap<>();
        pendingTracks = new HashMap<>();
    }

    public void addConsumers(final List<RemoteTrackInfo> consumerList) {
        Logging.d(TAG, "addConsumers()");
        if (isClosed()) {
            return;
        }
        // Posting keeps subscribeTracks serial with all other signaling and SDP work on the
        // handler; a closed transport drops the request with no callback.
        handler.post(() -> subscribeTracks(consumerList));
    }

    /**
     * 信令仍连接时延迟重新订阅
     * @param consumerList 需要重新订阅的远端流的信息
     */
    private void reSubscribe(final List<RemoteTrackInfo> consumerList) {
        // Goes back through addConsumers, so a transport closed in the meantime drops the retry.
        addConsumers(consumerList);
    }

    public void removeConsumers(final List<RemoteTrackInfo> consumerList) {
        Logging.d(TAG, "removeConsumers()");
        if (isClosed()) {
            return;
        }
        // doRemoveConsumers takes pending entries out of this same list object, so the caller's
        // list is modified later on the handler thread.
        handler.post(() -> doRemoveConsumers(consumerList));
    }

    public void remoteRemoveConsumers(final List<RemoteTrackInfo> consumerList) {
        Logging.d(TAG, "remoteRemoveConsumers()");
        if (isClosed()) {
            return;
        }
        // Unlike removeConsumers, this blocks the caller until doRemoteRemoveConsumers has
        // finished, and that method counts the latch down on every path. Called on the handler's
        // own thread, the posted task could never run and await would not return.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        handler.post(() -> doRemoteRemoveConsumers(countDownLatch, consumerList));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Logging.e(TAG, "remoteRemoveConsumers " + e.toString());
        }
    }

    @Override
    public Set<SignalType> getListeners() {
        // The two notification types handled by onSubPcNotify; ON_SUB_PC_CONNECTED is instead
        // watched by a temporary listener in setLocalDescriptionAndWait.
        Set<SignalType> listeners = new HashSet<>(Arrays.asList(
                SignalType.ON_SUB_PC_DISCONNECTED,
                SignalType.ON_SUB_PC_RESTART_NOTIFY
        ));
        return listeners;
    }

    @Override
    public void onNotify(SignalType type, JSONObject body) {
        if (isClosed()) {
            return;
        }
        // Handling moves to the handler thread, so it cannot interleave with a subscribe or SDP
        // step already running there.
        handler.post(() -> onSubPcNotify(body, type));
    }

    /**
     * 处理sub-pc断开和重启的服务端通知
     */
    private void onSubPcNotify(JSONObject body, SignalType type) {
        // Checked again because the transport may close between posting and running.
        if (isClosed()) {
            return;
        }
        String pcId = body.optString("pcid");
        // Notices without a pcid, or for a pcid other than the current session id, are ignored.
        if (TextUtils.isEmpty(pcId) || !pcId.equals(getSessionId())) {
            Logging.w(TAG, "receive " + type.getValue() + "message doesn't belong to me. only in reconnect, otherwise, please check!!!!");
            return;
        }

        if (type == SignalType.ON_SUB_PC_DISCONNECTED) {
            if (signaler.isAuthorized()) {
                // Clearing the session id makes hasSessionId false, so the next subscribeTracks
                // creates a fresh sub-pc instead of renegotiating the dropped one.
                setSessionId(null);
                handler.post(this::autoReconnect);
            } else {
                Logging.w(TAG, "skip auto reconnect. waiting for signal reconnected.");
            }
        } else if (type == SignalType.ON_SUB_PC_RESTART_NOTIFY) {
            Logging.d(TAG, "on-subpc-restart-notify");
            QosManager.getInstance().reportRemoteMediaStall();
            // The restart is posted rather than run inline, so it queues behind work already on
            // the handler.
            handler.post(this::restartIce);
        }
    }

    // override for call at handler context
    @Override
    public OperationResult getPublishResult() {
        // Creates the sub-pc from scratch: a SUB_PC request, ICE candidates and transport data
        // from the reply, an empty offer built locally, a local answer, and a wait for the
        // server's connected notice. Each failing step returns its own error, and an interrupt
        // returns null. The pcid becomes the session id only at the end, so after any failure
        // hasSessionId stays false and the next subscribe starts over.
        Logging.d(TAG, "createTransportInternal()");
        try {
            // subscribeTracks turns a 20300 from here into a 20501 failure.
            if (!createPeerConnection()) {
                return new OperationResult(20300, "fail to create peerConnection");
            }

            // send SUB_PC
            Logging.d(TAG, "sub-pc, sendSubPcMessage and TransportPolicy : " + transportPolicy.name());
            JSONObject subPcMessage = new JSONObject();
            JsonUtils.put(subPcMessage, "fastHandshake", Boolean.TRUE);
            // Example: FORCE_TCP sends {"fastHandshake":true,"policy":"forceTcp"}; any policy
            // other than the two listed sends fastHandshake alone.
            switch (transportPolicy) {
                case FORCE_TCP:
                    JsonUtils.put(subPcMessage, "policy", "forceTcp");
                    break;
                case PREFER_UDP:
                    JsonUtils.put(subPcMessage, "policy", "preferUdp");
                    break;
                default:
                    break;
            }
            final long subscribePcBegin = System.currentTimeMillis();
            Result subPcResult = sendSignal(SignalType.SUB_PC, subPcMessage);
            // The QoS report comes before the error check, so failed SUB_PC requests are reported
            // too.
            QosManager.getInstance().reportSubscribePc(subscribePcBegin, System.currentTimeMillis(), subPcResult.error, (JSONObject) subPcResult.value);
            if (subPcResult.hasError()) {
                return subPcResult.error;
            }
            handleIceCandidates((JSONObject) subPcResult.value);

            Logging.d(TAG, "sub-pc, handleSubPcResponse");
            String pcId = ((JSONObject) subPcResult.value).optString("pcid");
            // A reply without a pcid gives a 20400, which subscribeTracks reports as a 20501
            // failure and does not retry.
            if (TextUtils.isEmpty(pcId)) {
                return new OperationResult(20400, "sub-pc, can't find pcid in response!");
            }

            // parseTransport reads the reply before the first createOffer; every later offer on
            // this connection comes from the same remoteSdp.
            remoteSdp.parseTransport(((JSONObject) subPcResult.value).toString());
            Logging.d(TAG, "sub-pc, createOfferSdp");
            // The first offer carries no tracks. Tracks are added later by addConsumersInternal
            // on this same connection.
            SessionDescription offer = remoteSdp.createOffer("{\"tracks\":[]}");

            Logging.d(TAG, "sub-pc, setRemoteDescription");
            // The locally built offer stands for the server's side, so in every negotiation in
            // this class the client sets a remote offer and answers it.
            Result remoteResult = setRemoteDescription(offer);
            if (remoteResult.hasError()) {
                return remoteResult.error;
            }

            Logging.d(TAG, "sub-pc, createAnswer");
            Result answerResult = createAnswer(createMediaConstraints());
            if (answerResult.hasError()) {
                return answerResult.error;
            }

            Logging.d(TAG, "sub-pc, setLocalDescription");
            SessionDescription answer = (SessionDescription) answerResult.value;
            // 强制设置为被动端
            String sdp = answer.description.replaceAll("active", "passive");
            answer = new SessionDescription(answer.type, sdp);
            // Waits up to 6000 ms for the server to confirm this pcid; a timeout gives 20102,
            // which subscribeTracks passes to scheduleSubscribe to retry or park.
            Result<Boolean> localResult = setLocalDescriptionAndWait(answer, pcId);
            if (localResult.hasError()) {
                return localResult.error;
            }
            // Set only after confirmation, so hasSessionId means the server has reported this
            // sub-pc connected.
            setSessionId(pcId);

            if (reportListener != null) {
                reportListener.onTransportReady(getLocalId());
            }

            return new OperationResult(0, "sub-pc, ready.");
        } catch (InterruptedException e) {
            // A null result skips every error branch in subscribeTracks, which then stops at its
            // second hasSessionId check.
            e.printStackTrace();
            return null;
        }
    }

    // override for call at handler context
    @Override
    public void releaseResources() {
        // Sends SUB_PC_CLOSE for the current pcid without waiting for a reply. With no session id
        // nothing is sent and consumers is left as it is.
        Logging.d(TAG, "closeTransportInternal()");
        if (TextUtils.isEmpty(getSessionId())) {
            Logging.w(TAG, "closeTransportInternal(), transport Id empty, no need to send msg!");
            return;
        }
        JSONObject switchMessage = new JSONObject();
        JsonUtils.put(switchMessage, "pcid", getSessionId());
        signaler.sendNotify(SignalType.SUB_PC_CLOSE, switchMessage);
        // Only consumers is cleared; pendingTracks keeps its entries.
        consumers.clear();
    }

    // override for call at handler context
    @Override
    public OperationResult getSubscribeResult() {
        // Restarts ICE on the existing connection: SUB_PC_RESTART for the current pcid, the reply
        // parsed into remoteSdp, then a full offer and answer. Unlike creation, it does not wait
        // for a server notice after setting the local description.
        Logging.d(TAG, "restart-ice, restartIceInternal()");
        try {
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            // send SUB_PC_RESTART
            JSONObject restartIceMessage = new JSONObject();
            JsonUtils.put(restartIceMessage, "pcid", getSessionId());
            Result subPcRestartResult = sendSignal(SignalType.SUB_PC_RESTART, restartIceMessage);
            if (subPcRestartResult.hasError()) {
                return subPcRestartResult.error;
            }

            Logging.d(TAG, "restart-ice, parse response");
            // parseRestartIce runs before createOffer, so the offer is built only after remoteSdp
            // has read the restart reply.
            remoteSdp.parseRestartIce(((JSONObject) subPcRestartResult.value).toString());
            Logging.d(TAG, "restart-ice, createOfferSdp");
            JSONObject subTracksMessage = new JSONObject();
            // The offer lists every current consumer, as all renegotiations here do, so subscribed
            // tracks stay in the description across the restart.
            JsonUtils.put(subTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(consumers.values()));
            SessionDescription offer = remoteSdp.createOffer(subTracksMessage.toString());
            Logging.d(TAG, "restart-ice, setRemoteDescription");
            Result remoteResult = setRemoteDescription(offer);
            if (remoteResult.hasError()) {
                return remoteResult.error;
            }

            Logging.d(TAG, "restart-ice, createAnswer");
            Result answerResult = createAnswer(createMediaConstraints());
            if (answerResult.hasError()) {
                return answerResult.error;
            }

            Logging.d(TAG, "restart-ice, setLocalDescription");
            SessionDescription sdp = (SessionDescription) answerResult.value;
            // Example: a line "a=ice-options:trickle renomination" becomes
            // "a=ice-options:trickle"; an answer without that exact text passes through unchanged.
            String description = sdp.description.replaceAll("a=ice-options:trickle renomination", "a=ice-options:trickle");
            SessionDescription answer = new SessionDescription(sdp.type, description);
            Result localResult = setLocalDescription(answer);
            if (localResult.hasError()) {
                return localResult.error;
            }
            return new OperationResult(0, "sub-pc, restart ice successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void pollStatus() {
        // Nothing is collected before a peer connection exists or while no reportListener is set.
        if (peerConnection == null || reportListener == null) {
            return;
        }
        // collectStats receives a snapshot copy of the subscribed tracks, not the live map.
        collectStats(new ArrayList<>(consumers.values()));
    }

    @Override
    public void destroy() {
        super.destroy();
        this.remoteSdp.release();
    }

    /**
     * Applies the local answer, then blocks until the server reports this pcid as connected or
     * disconnected, the set fails, or 6000 ms pass. The result holds TRUE on ON_SUB_PC_CONNECTED,
     * a 20300 error on ON_SUB_PC_DISCONNECTED or on set failure, and a 20102 error on timeout.
     */
    private Result<Boolean> setLocalDescriptionAndWait(SessionDescription answer, final String pcId) throws InterruptedException {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        SignalNotifyListener onServerNotificationListener = (signalType, body) -> {
            String messagePcId = body.optString("pcid");
            // Notices for other pcids return before countDown, so they cannot end the wait.
            if (TextUtils.isEmpty(messagePcId) || !messagePcId.equals(pcId)) {
                Logging.e(TAG, "sub-pc, receive message doesn't belong to me.");
                return;
            }
            Logging.d(TAG, "sub-pc, " + signalType.getValue());
            if (signalType == SignalType.ON_SUB_PC_CONNECTED) {
                result.value = Boolean.TRUE;
            } else {
                result.error = new OperationResult(20300, "sub-pc, " + signalType.getValue());
            }
            countDownLatch.countDown();
        };

        Set<SignalType> listenedSignaling = new HashSet<>(Arrays.asList(
                SignalType.ON_SUB_PC_CONNECTED,
                SignalType.ON_SUB_PC_DISCONNECTED
        ));
        // The listener is added before setLocalDescription, so a notice that arrives right after
        // the answer is applied is still caught.
        signaler.addListener(listenedSignaling, onServerNotificationListener);

        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                // A successful set does not count down; only the server's notice or a failure ends
                // the wait early.
                Logging.d(TAG, "sub-pc, setRemoteDescription success");
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                result.error = new OperationResult(20300, error);
                countDownLatch.countDown();
            }
        }, answer);

        // The await's return value is ignored; a timeout is detected below because both result
        // fields are still null.
        countDownLatch.await(6000L, TimeUnit.MILLISECONDS);
        // Removed on every path, timeout included, so later notices no longer reach this listener.
        signaler.removeListener(onServerNotificationListener);
        if (result.value == null && result.error == null) {
            // 超时未收到sub-pc通知
            result.error = new OperationResult(20102, "no sub-pc notification");
        }
        return result;
    }

    /**
     * 重连后重新订阅当前已订阅的track
     */
    @Override
    public void republish() {
        // Copied because addConsumers runs later on the handler, while consumers keeps changing.
        List<RemoteTrackInfo> consumerList = new ArrayList<>(consumers.values());
        // The tracks stay in consumers meanwhile, so addConsumersInternal puts them back under the
        // same track ids and the new offer includes them.
        if (!consumerList.isEmpty()) {
            Logging.d(TAG, "autoReconnectInternal(), recover subscribed tracks");
            addConsumers(consumerList);
        }
    }

    /**
     * 重新订阅pending的track
     */
    @Override
    public void resumeStreams() {
        // The copy is taken before pendingTracks is cleared, and addConsumers only posts, so
        // clearing here does not affect the resubscribe. If that attempt hits 20102 again while
        // signaling is still unauthorized, scheduleSubscribe parks the tracks once more.
        if (pendingTracks.isEmpty()) {
            return;
        }
        List<RemoteTrackInfo> consumerList = new ArrayList<>(pendingTracks.values());
        Logging.d(TAG, "handlePendingTracks(), recover pending consumers");
        addConsumers(consumerList);
        pendingTracks.clear();
        if (statsListener != null) {
            statsListener.onRemoteStats(consumerList);
        }
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // Tracks are matched to consumers by track id, which works because every offer is built
        // from consumers; a track with no matching consumer is only logged.
        MediaStreamTrack track = receiver.track();
        if (track == null) {
            return;
        }

        Logging.d(TAG, "onAddTrack() :" + track.id());
        RemoteTrackInfo consumer = consumers.get(track.id());
        if (consumer != null) {
            consumer.setTrack(track);
            if (track.kind().equals("audio")) {
                // Only audio receivers get a FrameDecryptorImpl, built from that track's own
                // consumer.
                receiver.setFrameDecryptor(new FrameDecryptorImpl(consumer));
            }
            if (reportListener != null) {
                reportListener.onMediaTrackReady(consumer.getUserId(), track);
            }
        } else {
            Logging.w(TAG, "sub-tracks, can't find audio consumer when onAddStream");
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        super.onRemoveStream(mediaStream);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        super.onIceConnectionChange(iceConnectionState);
        // Each ICE state change is also reported to QoS together with the current pcid, as both
        // the state's ordinal and its name.
        QosManager.getInstance().reportIceConnectionState(false, iceConnectionState.ordinal(),
                iceConnectionState.name(), getSessionId());
    }

    /**
     * Left empty; incoming tracks are handled in onAddTrack.
     */
    @Override
    public void onTrack(RtpTransceiver rtpTransceiver) {

    }

    private void subscribeTracks(final List<RemoteTrackInfo> consumerList) {
        // Runs on the handler. With no session id it creates the sub-pc first, then subscribes.
        // Error codes decide what follows: 20102 goes to scheduleSubscribe, 20300 and 20400 become
        // a 20501 failure, 10055 is retried after 1000 ms, 10062 (subscribe step only) is retried
        // after 1000 ms, and any other code is posted as a failure.
        if (isClosed()) {
            return;
        }
        if (!hasSessionId()) {
            // sub-pc未建立时先创建
            OperationResult result = getPublishResult();
            if (result != null && !result.isSuccess()) {
                if (result.getErrorCode() == 20102) {
                    Logging.w(TAG, result.toString());
                    scheduleSubscribe(consumerList);
                } else if (result.getErrorCode() == 20400 || result.getErrorCode() == 20300) {
                    Logging.e(TAG, "sub-pc, param error, sdk dev, please check!!!!");
                    postFailure(new OperationResult(20501, result.getErrorMessage()));
                } else if (result.getErrorCode() == 10055) {
                    Logging.w(TAG, result.toString());
                    handler.postDelayed(() -> retryCreateSubPc(consumerList), 1000L);
                } else {
                    postFailure(result);
                }
                return;
            }
        }

        // A null or empty list still creates the sub-pc above, so calling with no tracks only
        // establishes the connection.
        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "sub-tracks, skip sub empty consumers");
            return;
        }
        // Reached when creation returned null after an interrupt, because that case skips the
        // error branch above.
        if (!hasSessionId()) {
            Logging.e(TAG, "sub-tracks, skip because of failure when creating sub-pc");
            return;
        }

        OperationResult result = addConsumersInternal(consumerList);
        if (result != null && !result.isSuccess()) {
            if (result.getErrorCode() == 20102) {
                Logging.w(TAG, result.toString());
                scheduleSubscribe(consumerList);
            } else if (result.getErrorCode() == 10055) {
                Logging.w(TAG, result.toString());
                handler.postDelayed(() -> retrySubscribeOnBusy(consumerList), 1000L);
            } else if (result.getErrorCode() == 20400 || result.getErrorCode() == 20300) {
                Logging.e(TAG, "sub tracks, state error, sdk dev, please check!!!!");
                postFailure(new OperationResult(20501, result.getErrorMessage()));
            } else if (result.getErrorCode() == 10062) {
                Logging.w(TAG, result.toString());
                handler.postDelayed(() -> retrySubscribeOnTimeout(consumerList), 1000L);
            } else {
                postFailure(result);
            }
        }
    }

    /**
     * Pending tracks were never subscribed, so they are dropped locally and reported through
     * onRemoteTracksUpdated with no signaling; only the rest go to removeConsumersInternal.
     */
    private void doRemoveConsumers(List<RemoteTrackInfo> consumerList) {
        if (isClosed()) {
            return;
        }
        // A missing session id is only logged; the method carries on.
        if (!hasSessionId()) {
            Logging.e(TAG, "unsub-tracks, skip because of sub-pc hasn't established");
        }

        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "unsub-tracks, skip sub empty consumers");
            return;
        }

        List<RemoteTrackInfo> pendingConsumers = new ArrayList<>(pendingTracks.values());
        List<RemoteTrackInfo> removedConsumers = new ArrayList<>();
        for (RemoteTrackInfo consumer : pendingConsumers) {
            // remove relies on RemoteTrackInfo.equals and changes the caller's list, so afterwards
            // the list holds only tracks that were not pending. Example: pending {P} and request
            // [P, S] leave [S] and report [P] as updated.
            if (consumerList.remove(consumer)) {
                pendingTracks.remove(consumer.getTrackId());
                removedConsumers.add(consumer);
            }
        }
        if (!removedConsumers.isEmpty() && reportListener != null) {
            reportListener.onRemoteTracksUpdated(removedConsumers);
        }

        if (consumerList.isEmpty()) {
            Logging.d(TAG, "sub-tracks, skip remove sub consumers all in pending");
            return;
        }

        OperationResult result = removeConsumersInternal(consumerList);
        if (result != null && !result.isSuccess()) {
            // Failures are only logged; nothing is retried or posted.
            Logging.e(TAG, result.toString());
        }
    }

    /**
     * Filters pending tracks the same way as doRemoveConsumers, but drops them without a listener
     * callback. Every return path counts down the latch that remoteRemoveConsumers waits on.
     */
    private void doRemoteRemoveConsumers(CountDownLatch countDownLatch, List<RemoteTrackInfo> consumerList) {
        if (isClosed()) {
            countDownLatch.countDown();
            return;
        }
        if (!hasSessionId()) {
            Logging.e(TAG, "unsub-tracks, skip because of sub-pc hasn't established");
        }

        if (consumerList == null || consumerList.isEmpty()) {
            Logging.d(TAG, "unsub-tracks, skip sub empty consumers");
            countDownLatch.countDown();
            return;
        }

        List<RemoteTrackInfo> pendingConsumers = new ArrayList<>(pendingTracks.values());
        for (RemoteTrackInfo consumer : pendingConsumers) {
            if (consumerList.remove(consumer)) {
                pendingTracks.remove(consumer.getTrackId());
            }
        }

        if (consumerList.isEmpty()) {
            Logging.d(TAG, "sub-tracks, skip remove sub consumers all in pending");
            countDownLatch.countDown();
            return;
        }

        OperationResult result = remoteRemoveConsumersInternal(consumerList);
        if (result != null && !result.isSuccess()) {
            Logging.e(TAG, result.toString());
        }
        // Counted down after the renegotiation, so unless it is interrupted, remoteRemoveConsumers
        // returns only once the SDP update has succeeded or failed.
        countDownLatch.countDown();
    }

    // override for call at handler context
    private OperationResult addConsumersInternal(List<RemoteTrackInfo> consumerList) {
        // Sends SUB_TRACKS, keeps the tracks the server accepts, then renegotiates with an offer
        // of all consumers. When none are accepted it returns success without renegotiating;
        // otherwise it returns the error of the first failing step, or null on interrupt.
        Logging.d(TAG, "addConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            // send SUB_TRACKS
            Map<String, RemoteTrackInfo> toSubscribe = new HashMap<>();
            for (RemoteTrackInfo consumer : consumerList) {
                toSubscribe.put(consumer.getTrackId(), consumer);
            }

            Logging.d(TAG, "sub-tracks, sendSubTracksMessage");
            JSONObject subTracksMessage = new JSONObject();
            JsonUtils.put(subTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(toSubscribe.values(), true));
            final long subscribeTracksBegin = System.currentTimeMillis();
            Result subTracksResult = sendSignal(SignalType.SUB_TRACKS, subTracksMessage);
            // Reported before the error check, so failed requests are reported as well.
            QosManager.getInstance().reportSubscribeTracks(subscribeTracksBegin, System.currentTimeMillis(), subTracksResult.error, (JSONObject) subTracksResult.value);
            if (subTracksResult.hasError()) {
                return subTracksResult.error;
            }

            Logging.d(TAG, "sub-tracks, handleSubTracksResponse");
            JSONArray tracks = ((JSONObject) subTracksResult.value).optJSONArray("tracks");
            // A reply with no tracks gives a 20400, which subscribeTracks turns into a 20501
            // failure.
            if (tracks == null || tracks.length() == 0) {
                return new OperationResult(20400, "sub-tracks, response empty tracks");
            }

            List<RemoteTrackInfo> newConsumers = new ArrayList<>();
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject track = tracks.optJSONObject(i);
                if (track != null) {
                    String trackId = track.optString("trackid");
                    boolean status = track.optBoolean("status");
                    JSONObject rtpParams = track.optJSONObject("rtpparams");
                    RemoteTrackInfo consumer = toSubscribe.get(trackId);
                    if (consumer == null) {
                        Logging.w(TAG, "sub-tracks, can't find track in candidates");
                    } else if (status) {
                        consumer.setRtpParams(rtpParams);
                        newConsumers.add(consumer);
                        consumers.put(trackId, consumer);
                    } else {
                        Logging.e(TAG, "sub-tracks, status fail for track it's trackId: " + trackId);
                    }
                }
            }

            // Example: consumers {A}, request [B, C]; the server accepts B and rejects C, so
            // consumers becomes {A, B}, the offer lists A and B, and only B is reported unmuted.
            // Had both been rejected, this returns code 0 with no renegotiation.
            if (newConsumers.isEmpty()) {
                return new OperationResult(0, "sub-tracks, skip for empty candidates.");
            }

            Logging.d(TAG, "sub-tracks, createOfferSdp");
            JSONObject offerTracksMessage = new JSONObject();
            // The offer lists all consumers, not only the new ones, so earlier subscriptions stay
            // in the description.
            JsonUtils.put(offerTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(consumers.values()));
            SessionDescription offer = remoteSdp.createOffer(offerTracksMessage.toString());

            Logging.d(TAG, "sub-tracks, setRemoteDescription");
            Result remoteResult = setRemoteDescription(offer);
            if (remoteResult.hasError()) {
                return remoteResult.error;
            }

            Logging.d(TAG, "sub-tracks, createAnswer");
            Result answerResult = createAnswer(createMediaConstraints());
            if (answerResult.hasError()) {
                return answerResult.error;
            }

            Logging.d(TAG, "sub-tracks, setLocalDescription");
            Result localResult = setLocalDescription((SessionDescription) answerResult.value);
            if (localResult.hasError()) {
                return localResult.error;
            }

            if (reportListener != null) {
                reportListener.onRemoteTracksUnmuted(newConsumers);
            }
            return new OperationResult(0, "sub-tracks successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    // override for call at handler context
    private OperationResult removeConsumersInternal(List<RemoteTrackInfo> consumerList) {
        // Sends UNSUB_TRACKS, then removes the tracks the reply lists rather than the ones
        // requested, closes them, and renegotiates without them.
        Logging.d(TAG, "removeConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            // send UNSUB_TRACKS
            Logging.d(TAG, "unsub-tracks, sendUnSubTracksMessage");
            JSONObject unSubTracksMessage = new JSONObject();
            JsonUtils.put(unSubTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(consumerList, false));
            final long unsubscribeTracksBegin = System.currentTimeMillis();
            Result unSubTracksResult = sendSignal(SignalType.UNSUB_TRACKS, unSubTracksMessage);
            if (unSubTracksResult.hasError()) {
                // On a signal error the QoS report lists the requested tracks; on success, further
                // down, it lists only those actually removed.
                QosManager.getInstance().reportUnsubscribeTracks(unsubscribeTracksBegin, System.currentTimeMillis(), consumerList, unSubTracksResult.error);
                return unSubTracksResult.error;
            }

            Logging.d(TAG, "unsub-tracks, handleUnSubTracksResponse");
            JSONArray tracks = ((JSONObject) unSubTracksResult.value).optJSONArray("tracks");
            if (tracks == null || tracks.length() == 0) {
                return new OperationResult(20400, "sub-tracks, response empty tracks");
            }

            List<RemoteTrackInfo> removeConsumers = new ArrayList<>();
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject track = tracks.optJSONObject(i);
                if (track != null) {
                    String trackId = track.optString("trackid");
                    // Reply ids that are not in consumers are logged and skipped.
                    RemoteTrackInfo consumer = consumers.remove(trackId);
                    if (consumer == null) {
                        Logging.w(TAG, "unsub-tracks, can't find track in consumers");
                    } else {
                        // Each removed track is closed here, before the new offer is built.
                        consumer.close();
                        removeConsumers.add(consumer);
                    }
                }
            }

            if (removeConsumers.isEmpty()) {
                // When nothing was removed, both the QoS report and the renegotiation are skipped.
                return new OperationResult(0, "unsub-tracks, skip for empty closed consumers.");
            }

            QosManager.getInstance().reportUnsubscribeTracks(unsubscribeTracksBegin, System.currentTimeMillis(), removeConsumers, unSubTracksResult.error);

            Logging.d(TAG, "unsub-tracks, createOfferSdp");
            JSONObject offerTracksMessage = new JSONObject();
            // consumers no longer holds the removed tracks, so the new offer leaves them out.
            JsonUtils.put(offerTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(consumers.values()));
            SessionDescription offer = remoteSdp.createOffer(offerTracksMessage.toString());

            Logging.d(TAG, "unsub-tracks, setRemoteDescription");
            Result remoteResult = setRemoteDescription(offer);
            if (remoteResult.hasError()) {
                return remoteResult.error;
            }

            Logging.d(TAG, "unsub-tracks, createAnswer");
            Result answerResult = createAnswer(createMediaConstraints());
            if (answerResult.hasError()) {
                return answerResult.error;
            }

            Logging.d(TAG, "unsub-tracks, setLocalDescription");
            Result localResult = setLocalDescription((SessionDescription) answerResult.value);
            if (localResult.hasError()) {
                return localResult.error;
            }

            if (reportListener != null) {
                reportListener.onRemoteTracksUpdated(removeConsumers);
            }
            return new OperationResult(0, "unsub-tracks successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private OperationResult remoteRemoveConsumersInternal(List<RemoteTrackInfo> consumerList) {
        // Removes the given tracks locally with closeByRemote and renegotiates, with no UNSUB
        // signal, no QoS report and no listener callback.
        Logging.d(TAG, "remoteRemoveConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new OperationResult(20300, "fail to get peerConnection");
            }

            List<RemoteTrackInfo> removeConsumers = new ArrayList<>();
            for (int i = 0; i < consumerList.size(); i++) {
                String trackId = consumerList.get(i).getTrackId();
                // The requested track ids are used directly; ids that are not subscribed are
                // logged and skipped.
                RemoteTrackInfo consumer = consumers.remove(trackId);
                if (consumer == null) {
                    Logging.w(TAG, "remote-unsub-tracks, can't find track in consumers");
                } else {
                    consumer.closeByRemote();
                    removeConsumers.add(consumer);
                }
            }

            if (removeConsumers.isEmpty()) {
                return new OperationResult(0, "unsub-tracks, skip for empty closed consumers.");
            }

            Logging.d(TAG, "remote-unsub-tracks, createOfferSdp");
            JSONObject subTracksMessage = new JSONObject();
            JsonUtils.put(subTracksMessage, "tracks", RemoteTrackInfo.toJsonArray(consumers.values()));
            SessionDescription offer = remoteSdp.createOffer(subTracksMessage.toString());

            Logging.d(TAG, "remote-unsub-tracks, setRemoteDescription");
            Result remoteResult = setRemoteDescription(offer);
            if (remoteResult.hasError()) {
                return remoteResult.error;
            }

            Logging.d(TAG, "remote-unsub-tracks, createAnswer");
            Result answerResult = createAnswer(createMediaConstraints());
            if (answerResult.hasError()) {
                return answerResult.error;
            }

            Logging.d(TAG, "remote-unsub-tracks, setLocalDescription");
            Result localResult = setLocalDescription((SessionDescription) answerResult.value);
            if (localResult.hasError()) {
                return localResult.error;
            }
            return new OperationResult(0, "remote-unsub-tracks remote successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each retry goes back through addConsumers, so it is dropped if the transport has closed, and
     * it creates the sub-pc again if there is still no session id.
     */
    private void retryCreateSubPc(List<RemoteTrackInfo> consumerList) {
        addConsumers(consumerList);
    }

    private void retrySubscribeOnTimeout(List<RemoteTrackInfo> consumerList) {
        addConsumers(consumerList);
    }

    private void retrySubscribeOnBusy(List<RemoteTrackInfo> consumerList) {
        addConsumers(consumerList);
    }

    private void scheduleSubscribe(List<RemoteTrackInfo> consumerList) {
        // With signaling unauthorized, the tracks are parked in pendingTracks for resumeStreams.
        // Otherwise the whole list is retried after 1000 ms and also passed to statsListener.
        if (!signaler.isAuthorized()) {
            if (consumerList == null || consumerList.isEmpty()) {
                return;
            }
            Logging.w(TAG, "sub-pc, skip auto subscribe. add track to pending list. waiting for signal reconnected.");
            for (RemoteTrackInfo consumer : consumerList) {
                // Tracks already in consumers are subscribed and are not parked. Example:
                // consumers {A} and list [A, B] park only B; a null or empty list parks nothing.
                if (consumers.containsKey(consumer.getTrackId())) {
                    continue;
                }
                pendingTracks.put(consumer.getTrackId(), consumer);
            }
        } else {
            Logging.w(TAG, "sub-pc, schedule auto reSubscribe in case signal timeout");
            // The delayed retry still runs through addConsumers, so it is dropped if the
            // transport closes first.
            handler.postDelayed(() -> reSubscribe(consumerList), 1000L);
            if (statsListener != null) {
                statsListener.onRemoteStats(consumerList);
            }
        }
    }

    public void updateSubscribeTracks(List<RemoteTrackInfo> validConsumers) {
        // Posts a profile update for tracks that are already subscribed; it sends only
        // SET_SUB_TRACK_PROFILE and changes neither consumers nor the SDP.
        Logging.d(TAG, "updateSubscribeTracks()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> updateSubscribeTracksInternal(validConsumers));
    }

    // 更新订阅流的状态
    private void updateSubscribeTracksInternal(List validConsumers) {
        if (isClosed()) {
            return;
        }
        // A missing session id is only logged; the request is still sent.
        if (!hasSessionId()) {
            Logging.e(TAG, "updateSubscribeTracks, skip because of sub-pc hasn't established");
        }

        try {
            JSONObject setSubTrackProfileMessage = new JSONObject();
            JsonUtils.put(setSubTrackProfileMessage, "tracks", RemoteTrackInfo.toJsonArray(validConsumers, true));
            final long setSubTrackProfileBegin = System.currentTimeMillis();
            Result setSubTrackProfileResult = sendSignal(SignalType.SET_SUB_TRACK_PROFILE, setSubTrackProfileMessage);
            // Errors are only logged; nothing is retried or posted to listeners.
            if (setSubTrackProfileResult.hasError()) {
                Logging.e(TAG, "updateSubscribeTracks error: " + setSubTrackProfileResult.error);
            }
            // The QoS report is made whether the request failed or not.
            QosManager.getInstance().reportSubProfile(setSubTrackProfileBegin, System.currentTimeMillis(), setSubTrackProfileResult.error, (JSONObject) setSubTrackProfileResult.value);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
