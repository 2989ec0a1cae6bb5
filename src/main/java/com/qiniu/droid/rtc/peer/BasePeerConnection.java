/*
 * Base class for a WebRTC peer connection driven by a signaling client, with a private
 * HandlerThread whose Handler runs a one-second poll loop, reconnect tasks and failure dispatch.
 * ICE callbacks map into a ConnectionState: entering DISCONNECTED schedules restartIce, and FAILED
 * clears the session id and schedules autoReconnect, unless suppressAutoReconnect is set.
 * Subclasses supply publish, subscribe, republish, resume and polling logic; the base adds
 * blocking wrappers (createOffer, createAnswer, the description setters, sendSignal) that turn
 * async callbacks into Result values through a CountDownLatch. collectStats feeds
 * processStatsReport, which joins per-track stats to RTP stats and lets StatsTimer decide when
 * listeners and QosManager receive them. close marks the object closed before destroy tears down
 * the handler thread, subclass resources and the native connection.
 */
package com.qiniu.droid.rtc.peer;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.room.MediaTrack;
import com.qiniu.droid.rtc.room.RemoteTrackInfo;
import com.qiniu.droid.rtc.room.TrackInfo;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalNotifyListener;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class BasePeerConnection implements SignalNotifyListener, PeerConnection.Observer {
    public static final String[] SUPPORTED_CODECS = {"H264", "VP8", "VP9"};
    /**
     * enableStats accepts intervals in the range 1000 to 10000 ms; outside it the previous
     * interval is kept, but stats are still enabled.
     */
    private static final int STATS_MIN_INTERVAL_MS = 1000;
    private static final int STATS_MAX_INTERVAL_MS = 10000;
    /**
     * QosManager and onNetworkStats are fed only on ticks that are multiples of this value,
     * whatever intervalMs is.
     */
    private static final int STATS_REPORT_INTERVAL_MS = 3000;
    /**
     * Gates only the per-report listener callback in dispatchReport; QoS and network reporting in
     * processStatsReport run whether or not it is set.
     */
    public volatile boolean statsEnabled;

    // signaler
    public final SignalClient signaler;

    /**
     * Random per instance; it also names the handler thread as tag-localId.
     */
    public final String localId;
    // session
    public String sessionId;
    /**
     * Once true, restartIce, autoReconnect, PollTask, postFailure and dispatchFailure all return
     * without doing anything, and close does not run again.
     */
    public volatile boolean closed;
    // statistics
    public final TransportListener reportListener;
    public StatsTimer statsTimer;
    // peer connection
    public final PeerConnectionFactory peerConnectionFactory;
    public PeerConnection peerConnection;
    public String preferredCodecs;

    public String tag;

    public final Handler handler;

    /**
     * Changed only through updateConnectionState or reset to NEW in createPeerConnection; read
     * from the handler thread in onSignalRecovered.
     */
    public volatile ConnectionState connectionState;
    public PollTask pollTask;
    public StatsListener statsListener;
    /**
     * Read only in createPeerConnection, so a change takes effect on the next connection created;
     * FORCE_UDP disables TCP candidates.
     */
    public QNRTCSetting.TransportPolicy transportPolicy = QNRTCSetting.TransportPolicy.FORCE_UDP;
    public QNRTCSetting.BWEPolicy bwePolicy = QNRTCSetting.BWEPolicy.TCC;
    /**
     * -1 marks a bitrate as not set; setOpusBitrate acts only when audioBitrate is positive and
     * scales it by 1000 to match per-track bitrates.
     */
    public long minBitrate = -1;
    public long audioBitrate = -1;
    public long maxBitrate = -1;

    /**
     * Set around restartIce's getSubscribeResult call so the ICE state changes it causes update
     * connectionState without queueing another restart or reconnect.
     */
    public volatile boolean suppressAutoReconnect;

    public BasePeerConnection(String tag, SignalClient signaler,
                              TransportListener listener, String preferredCodecs,
                              PeerConnectionFactory peerConnectionFactory) {
        this.tag = tag;
        this.signaler = signaler;
        this.reportListener = listener;
        this.localId = String.valueOf(DeviceUtils.randomAbsLong());
        this.preferredCodecs = preferredCodecs;
        this.peerConnectionFactory = peerConnectionFactory;
        this.sessionId = null;
        this.closed = false;
        this.statsEnabled = false;
        this.statsTimer = new StatsTimer();
        this.pollTask = new PollTask();
        // The handler thread is started and the Handler bound before registering with the
        // signaler, so any notification that posts to handler finds it ready.
        HandlerThread handlerThread = new HandlerThread(tag + '-' + localId);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        connectionState = ConnectionState.NEW;
        suppressAutoReconnect = false;

        // getListeners is a subclass override called during base construction, so it runs before
        // the subclass constructor body has set any subclass fields.
        this.signaler.addListener(getListeners(), this);

        // Starts the poll loop: PollTask calls pollStatus on the handler thread and reposts itself
        // every 1000 ms until closed.
        handler.post(pollTask);

        Logging.d(tag, "construct() localId : " + getLocalId());
    }

    /**
     * Asks offers to receive both audio and video and adds DTLS-SRTP key agreement as an optional
     * constraint.
     */
    public static MediaConstraints createMediaConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    /**
     * Null or empty track lists return without querying; otherwise peerConnection must already
     * exist, and the async stats callback does all the work in processStatsReport.
     */
    public void collectStats(final List<TrackInfo> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        peerConnection.getStats(rtcStatsReport -> processStatsReport(tracks, rtcStatsReport));
    }

    /**
     * Applies the same recovery choice as updateConnectionState but ignores suppressAutoReconnect;
     * resumeStreams is posted last so, with the handler's FIFO order, it runs after the recovery
     * task.
     */
    public void onSignalRecovered() {
        Logging.d(tag, "tryAutoReconnectAfterSignalRecover()");
        if (connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule restart ice");
            handler.post(this::restartIce);
        } else if (connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule reconnect");
            // autoReconnect skips when a session id is present, so the id is cleared first to
            // force a republish.
            setSessionId(null);
            handler.post(this::autoReconnect);
        } else {
            Logging.d(tag, "skip transport recover in state: " + connectionState.name());
        }
        handler.post(this::resumeStreams);
    }

    // Replaces the candidate's "ip" host name with its resolved address.
    private void resolveIp(JSONObject iceCandidate) {
        if (iceCandidate != null && iceCandidate.has("ip")) {
            String ip = iceCandidate.optString("ip");
            try {
                // Names are looked up through DNS and block the calling thread; a numeric address
                // string is returned unchanged.
                InetAddress inetAddress = InetAddress.getByName(ip);
                String hostAddress = inetAddress.getHostAddress();
                Logging.d(tag, "lookup host: " + ip + ", hostAddress: " + hostAddress);
                JsonUtils.put(iceCandidate, "ip", hostAddress);
            } catch (UnknownHostException e) {
                // On lookup failure the original host name stays in the JSON object.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites host names to addresses in place inside data; the single "iceCandidate" object is
     * resolved only when the "iceCandidates" key is also present, and each entry of that array is
     * resolved in turn.
     */
    public void handleIceCandidates(JSONObject data) {
        if (data == null || !data.has("iceCandidates")) {
            return;
        }

        JSONObject iceCandidate = data.optJSONObject("iceCandidate");
        resolveIp(iceCandidate);

        JSONArray candidates = data.optJSONArray("iceCandidates");
        if (candidates == null || candidates.length() == 0) {
            return;
        }

        for (int i = 0; i < candidates.length(); i++) {
            // optJSONObject yields null for non-object entries, which resolveIp ignores.
            resolveIp(candidates.optJSONObject(i));
        }
    }

    /**
     * Order matters: stop the poll loop, stop signal notifications, let already queued handler
     * tasks drain for up to one second, then quit the looper before freeing subclass resources and
     * disposing the native connection.
     */
    public void destroy() {
        Logging.d(tag, "destroy()");
        handler.removeCallbacks(pollTask);
        signaler.removeListener(this);
        waitDone(1000L);
        handler.getLooper().quit();
        releaseResources();
        // The field is read once into a local so dispose and the null assignment act on the same
        // instance.
        PeerConnection peerConnection = this.peerConnection;
        if (peerConnection != null) {
            peerConnection.dispose();
            this.peerConnection = null;
        }
    }

    /**
     * Runs on the handler thread after DISCONNECTED; it needs an open connection, an existing
     * session and an authorized signaler, and it renegotiates by repeating the subscribe flow.
     */
    public void restartIce() {
        Logging.d(tag, "handleRestartIce()");
        if (isClosed()) {
            return;
        }
        if (!hasSessionId()) {
            Logging.w(tag, "skip auto restart ice. pc has disconnected.");
            return;
        }
        if (!signaler.isAuthorized()) {
            Logging.w(tag, "skip auto restart ice. waiting for signal reconnected.");
            return;
        }
        // While suppressed, state changes caused by the renegotiation still update connectionState
        // but do not queue a nested restart.
        setSuppressAutoReconnect(true);
        getSubscribeResult();
        setSuppressAutoReconnect(false);
    }

    /**
     * Runs on the handler thread after FAILED; the session id must already be cleared, and the
     * signaler authorized, before republish is attempted.
     */
    public void autoReconnect() {
        Logging.d(tag, "handleAutoReconnect()");
        if (isClosed()) {
            return;
        }
        if (hasSessionId()) {
            Logging.d(tag, "sub-pc, hash already connected. skip republish");
            return;
        }
        if (!signaler.isAuthorized()) {
            Logging.w(tag, "skip auto reconnect. waiting for signal reconnected.");
            return;
        }
        republish();
    }

    /**
     * The closed flag is set before destroy so that handler tasks still queued during waitDone see
     * it and return early.
     */
    public void close() {
        Logging.d(tag, "close()");
        if (closed) {
            return;
        }

        closed = true;
        if (statsEnabled) {
            disableStats();
        }

        destroy();
    }

    //========================================================================//
    //===========================   STATISTICS   =============================//
    //========================================================================//

    public void enableDefaultStats() {
        enableStats(3000);
    }

    /**
     * For example, 2500 is in range and StatsTimer rounds it down to 2000; 500 only logs a
     * warning, leaves the interval unchanged and still enables stats.
     */
    public void enableStats(int interval) {
        Logging.d(tag, "enableStats(), interval: " + interval);
        if (interval < STATS_MIN_INTERVAL_MS || interval > STATS_MAX_INTERVAL_MS) {
            Logging.w(tag, "Statistics period must be more than " + STATS_MIN_INTERVAL_MS / 1000
                    + " second and less than " + STATS_MAX_INTERVAL_MS / 1000 + " seconds.!");
        } else {
            statsTimer.setInterval(interval);
        }

        statsEnabled = true;
    }

    public void disableStats() {
        Logging.d(tag, "disableStats()");
        statsEnabled = false;
    }

    // peer connectivity
    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
        Logging.d(tag, "SignalingState: " + state);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Logging.d(tag, "onIceConnectionChange: " + newState.name());
        switch (newState) {
            case NEW:
                break;
            case CHECKING:
                updateConnectionState(ConnectionState.CONNECTING);
                break;
            case COMPLETED:
            case CONNECTED:
                updateConnectionState(ConnectionState.CONNECTED);
                break;
            case FAILED:
                updateConnectionState(ConnectionState.FAILED);
                break;
            case DISCONNECTED:
                updateConnectionState(ConnectionState.DISCONNECTED);
                break;
            case CLOSED:
                updateConnectionState(ConnectionState.CLOSED);
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Logging.d(tag, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Logging.d(tag, "IceGatheringState: " + newState);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Logging.d(tag, "IceCandidate: " + candidate.toString());
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {

    }

    @Override
    public void onRemoveStream(MediaStream stream) {

    }

    @Override
    public void onDataChannel(DataChannel dc) {

    }

    @Override
    public void onRenegotiationNeeded() {
    }

    public abstract OperationResult getPublishResult();

    public abstract OperationResult getSubscribeResult();

    public abstract void releaseResources();

    public abstract void resumeStreams();

    public abstract void republish();

    public abstract void pollStatus();

    public String getLocalId() {
        return localId;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean hasSessionId() {
        return !TextUtils.isEmpty(sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Disposes any previous native connection and resets the state to NEW, so the first ICE
     * callback on the new connection counts as a real transition.
     */
    public boolean createPeerConnection() {
        Logging.d(tag, "createPeerConnection()");
        if (peerConnection != null) {
            Logging.d(tag, "dispose the pre one");
            peerConnection.dispose();
        }

        // reset connection state
        connectionState = ConnectionState.NEW;

        // No STUN or TURN servers are configured here.
        List<PeerConnection.IceServer> emptyIceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(emptyIceServers);

        if (QNRTCSetting.TransportPolicy.FORCE_UDP.equals(transportPolicy)) {
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        }
        // MAXBUNDLE together with required RTCP mux carries all media and RTCP over a single
        // transport.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // The factory may return null, which this method reports as false.
        this.peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, this);
        return peerConnection != null;
    }

    private void setSuppressAutoReconnect(boolean suppress) {
        this.suppressAutoReconnect = suppress;
    }

    public void setTransportPolicy(QNRTCSetting.TransportPolicy transportPolicy) {
        if (transportPolicy == null) {
            return;
        }
        this.transportPolicy = transportPolicy;
    }

    public void setBwePolicy(QNRTCSetting.BWEPolicy bwePolicy) {
        if (bwePolicy == null) {
            return;
        }
        this.bwePolicy = bwePolicy;
    }

    public void setBitrates(long minBitrate, long audioBitrate, long maxBitrate) {
        this.minBitrate = minBitrate;
        this.audioBitrate = audioBitrate;
        this.maxBitrate = maxBitrate;
    }

    /**
     * abstract methods
     */

    public abstract Set<SignalType> getListeners();

    /**
     * Closed is checked here and again in dispatchFailure, because close may run between posting
     * and the handler executing the task.
     */
    public void postFailure(final OperationResult error) {
        if (isClosed()) {
            return;
        }

        handler.post(() -> dispatchFailure(error));
    }

    private void dispatchFailure(final OperationResult error) {
        if (isClosed()) {
            return;
        }

        if (reportListener != null) {
            reportListener.onError(error);
        }
    }

    /**
     * Holds either a value or an error from a blocking wrapper; an error whose code is 0 is not
     * treated as an error, since sendSignal stores err even on success.
     */
    public static class Result<T> {
        public T value;
        public OperationResult error;

        public boolean hasError() {
            return error != null && error.getErrorCode() != 0;
        }
    }

    /**
     * Blocks the calling thread with no timeout until the SDP observer fires; a creation failure
     * becomes an OperationResult with code 20300 and value stays null.
     */
    public Result<SessionDescription> createAnswer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<SessionDescription> result = new Result<>();
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                result.value = sdp;
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                result.error = new OperationResult(20300, error);
                latch.countDown();
            }

            @Override
            public void onSetFailure(String error) {

            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Blocks until the description is applied; value is true on success, and on failure error is
     * set with code 20300.
     */
    public Result<Boolean> setRemoteDescription(SessionDescription sdp) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {

            }

            @Override
            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }

            @Override
            public void onCreateFailure(String error) {

            }

            @Override
            public void onSetFailure(String error) {
                result.error = new OperationResult(20300, error);
                latch.countDown();
            }
        }, sdp);
        latch.await();
        return result;
    }

    /**
     * Same blocking pattern as createAnswer: value holds the offer, or error holds code 20300 with
     * the failure text.
     */
    public Result<SessionDescription> createOffer(MediaConstraints constraints) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<SessionDescription> result = new Result<>();
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                result.value = sdp;
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                result.error = new OperationResult(20300, error);
                latch.countDown();
            }

            @Override
            public void onSetFailure(String error) {

            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Blocks until the local description is applied; success sets value to true, and failure sets
     * error with code 20300.
     */
    public Result<Boolean> setLocalDescription(SessionDescription sdp) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {

            }

            @Override
            public void onSetSuccess() {
                result.value = true;
                latch.countDown();
            }

            @Override
            public void onCreateFailure(String error) {

            }

            @Override
            public void onSetFailure(String error) {
                result.error = new OperationResult(20300, error);
                latch.countDown();
            }
        }, sdp);
        latch.await();
        return result;
    }

    /**
     * Waits at most 6000 ms for the acknowledgement; if neither value nor error was set by then, a
     * timeout error with code 20102 naming the signal type is returned.
     */
    public Result<JSONObject> sendSignal(SignalType type, JSONObject data)
            throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<JSONObject> result = new Result<>();
        signaler.sendMessage(type, data, (signal, err, acknowledgedData) -> {
            // The acknowledged data is kept only for code 0, but err is stored in every case, so
            // callers must test hasError rather than error != null.
            if (err.getErrorCode() == 0) {
                result.value = acknowledgedData;
            }
            result.error = err;
            latch.countDown();
        });

        latch.await(6000L, TimeUnit.MILLISECONDS);
        if (result.value == null && result.error == null) {
            result.error = new OperationResult(20102, "signal: " + type.getValue() + " timeout");
        }
        return result;
    }

    /**
     * Returns after the marker task runs or the delay expires, whichever comes first; it returns
     * false only when the waiting thread is interrupted.
     */
    public boolean waitDone(long delay) {
        final Object lock = new Object();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // notify the waiter thread to continue
                    lock.notifyAll();
                }
            }
        };

        // The lock is held while posting, so the marker cannot call notifyAll until wait has
        // released the lock, and the wakeup cannot be lost.
        synchronized (lock) {
            handler.post(runnable);
            try {
                // Post an event and wait for it or for the timeout.
                lock.wait(delay);
                // Remove the pending event, then return.
                handler.removeCallbacks(runnable);
                return true;
            } catch (InterruptedException e) {
                Logging.i(tag, "waitDone interrupted");

                // Someone interrupt the thread, bail out.
                return false;
            }
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Repeated states return early, so a second DISCONNECTED callback does not queue a second
     * restartIce; while suppressed, the state is still recorded but no task is posted.
     */
    private void updateConnectionState(ConnectionState connectionState) {
        if (connectionState == this.connectionState) {
            return;
        }

        this.connectionState = connectionState;

        if (suppressAutoReconnect) {
            return;
        }

        if (this.connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "updateConnectionState, schedule restart ice");
            handler.post(this::restartIce);
        } else if (this.connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "updateConnectionState, schedule reconnect");
            // Clearing the session id is what lets autoReconnect proceed to republish.
            setSessionId(null);
            handler.post(this::autoReconnect);
        }
    }

    // Adds the summed audio bitrate as opus maxaveragebitrate when audio tracks are present.
    public SessionDescription setOpusBitrate(SessionDescription desc, Collection<MediaTrack> tracks) {
        // The rewrite needs preferredCodecs non-null, audioBitrate positive, a non-null track
        // collection with at least one audio track, and the text "\"opus\"" in preferredCodecs;
        // otherwise the same or an unchanged copy of the description is returned.
        if ((preferredCodecs != null && audioBitrate > 0L)) {
            if (tracks == null) {
                return desc;
            }

            long bitrate = 0L;
            boolean hasAudio = false;
            for (MediaTrack mediaTrack : tracks) {
                if (!mediaTrack.isAudio()) {
                    continue;
                }
                hasAudio = true;
                long trackBitrate = mediaTrack.getBitrate();
                // A track without its own bitrate falls back to the default: with audioBitrate 64,
                // tracks at 0 and 32000 sum to 64000 + 32000 = 96000.
                if (trackBitrate <= 0L) {
                    trackBitrate = audioBitrate * 1000L;
                }
                bitrate += trackBitrate;
            }
            if (!hasAudio) {
                return desc;
            }
            String sdp = desc.description;
            if (bitrate > 0L) {
                String codec;
                if (preferredCodecs.contains("\"opus\"")) {
                    codec = "opus";
                    // The sum is divided by 1000 here and multiplied back by 1000 in
                    // addMaxAverageBitrate, so 96500 becomes 96 and is written as 96000.
                    sdp = addMaxAverageBitrate(codec, desc.description, bitrate / 1000L);
                }
            }
            return new SessionDescription(desc.type, sdp);
        }
        return desc;
    }

    /**
     * Uses the first rtpmap line for the codec to get its payload type, then appends
     * maxaveragebitrate to the first matching fmtp line, or inserts a new fmtp line right after
     * the rtpmap line.
     */
    private String addMaxAverageBitrate(String codec, String sdp, long bitrate) {
        String[] lines = sdp.split("\r\n");
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        int mSectionIndex = -1;
        for (int i = 0; i < lines.length; ++i) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            // For "a=rtpmap:111 opus/48000/2", group 1 gives the payload type "111" and the search
            // stops at the first match.
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                mSectionIndex = i;
                break;
            }
        }

        // If the codec has no rtpmap line, the SDP is returned unchanged.
        if (codecRtpMap == null) {
            Logging.w(tag, "No rtpmap for " + codec + " codec");
            return sdp;
        }
        Logging.d(tag, "Found " + codec + " rtpmap " + codecRtpMap
                + " at " + lines[mSectionIndex]);


        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        Pattern bitratePattern = Pattern.compile(regex);
        int bitrateSet = -1;
        for (int i = 0; i < lines.length; ++i) {
            Matcher bitrateMatcher = bitratePattern.matcher(lines[i]);
            if (bitrateMatcher.matches()) {
                Logging.d(tag, "Found " + codec + " " + lines[i]);
                bitrateSet = i;
                // For example, "a=fmtp:111 minptime=10;useinbandfec=1" becomes "a=fmtp:111
                // minptime=10;useinbandfec=1;maxaveragebitrate=96000"; only lines whose first
                // parameter is name=number match.
                lines[i] += ";maxaveragebitrate=" + bitrate * 1000L;
                Logging.d(tag, "Update remote SDP line: " + lines[i]);
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; ++i) {
            // Every line, including the last, is rejoined with a trailing CRLF.
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist in a codec section.
            if (bitrateSet == -1 && i == (mSectionIndex)) {
                String fmtpLine = "a=fmtp:" + codecRtpMap + " " + "maxaveragebitrate" + "=" + bitrate * 1000L;
                Logging.d(tag, "Add remote SDP line: " + fmtpLine);
                newSdpDescription.append(fmtpLine).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    public class PollTask implements Runnable {
        private PollTask() {
        }

        @Override
        public void run() {
            // A closed instance returns without reposting, which ends the loop; destroy also
            // removes any pending run.
            if (isClosed()) {
                return;
            }

            pollStatus();
            handler.postDelayed(this, 1000L);
        }
    }

    /**
     * tickCount counts each processed stats report as 1000 ms, so the intervals hold only if
     * collectStats runs once a second; intervalMs must stay nonzero, because it is used as a
     * modulus.
     */
    public class StatsTimer {
        public int intervalMs;
        public long tickCount;

        private StatsTimer() {
            intervalMs = 3000;
        }

        public void setInterval(int interval) {
            // Intervals that are not whole seconds are rounded down: 2500 becomes floor(2.5) *
            // 1000 = 2000.
            if (interval % 1000 != 0) {
                interval = ((int) (Math.floor(interval / 1000.0))) * 1000;
                Logging.w(tag, "The interval should be multiplied of 1000, so reset to " + interval);
            }
            this.intervalMs = interval;
        }

        public boolean shouldReport() {
            // tick runs before any check, so the first check sees 1000; with intervalMs 3000,
            // reports go out on ticks 3000, 6000 and so on.
            return (tickCount % intervalMs) == 0;
        }

        public boolean isReportDue() {
            return (tickCount % STATS_REPORT_INTERVAL_MS) == 0;
        }

        public void tick() {
            tickCount += 1000;
        }
    }

    public enum ConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        CLOSED;
    }

    /**
     * Callback pair for local-track and remote-track stats, held in the statsListener field.
     */
    public interface StatsListener {
        void onLocalStats(List<MediaTrack> tracks);

        void onRemoteStats(List<RemoteTrackInfo> tracks);
    }

    /**
     * First indexes the report by type: track stats by trackIdentifier, outbound-rtp lists and
     * inbound-rtp entries by trackId, and the last candidate-pair seen; then each given track is
     * joined through its track stats id to its RTP stats to build reports.
     */
    private void processStatsReport(final List<TrackInfo> tracks, final RTCStatsReport report) {
        statsTimer.tick();
        // collect stats
        HashMap<String, RTCStats> tracksStats = new HashMap<>();
        HashMap<String, List<RTCStats>> outboundRtps = new HashMap<>();
        HashMap<String, RTCStats> inboundRtps = new HashMap<>();
        RTCStats networkStats = null;
        for (RTCStats rtcStats : report.getStatsMap().values()) {
            Map<String, Object> members = rtcStats.getMembers();
            if ("track".equals(rtcStats.getType())) {
                String trackIdentifier = TrackInfo.getString(members, "trackIdentifier");
                if (trackIdentifier != null) {
                    tracksStats.put(trackIdentifier, rtcStats);
                }
            }


            // When several candidate pairs exist, the last one in iteration order supplies
            // messageTookMs.
            if ("candidate-pair".equals(rtcStats.getType())) {
                networkStats = rtcStats;
            }

            if ("outbound-rtp".equals(rtcStats.getType())) {
                // This trackId is the id of a "track" stats object, which is why the lookups below
                // use trackStats.getId() and not the track's own identifier.
                String trackId = TrackInfo.getString(rtcStats.getMembers(), "trackId");
                if (trackId == null) {
                    continue;
                }
                if (outboundRtps.containsKey(trackId)) {
                    List<RTCStats> stats = outboundRtps.get(trackId);
                    stats.add(rtcStats);
                } else {
                    List<RTCStats> stats = new ArrayList<>();
                    stats.add(rtcStats);
                    outboundRtps.put(trackId, stats);
                }
            }

            if ("inbound-rtp".equals(rtcStats.getType())) {
                String trackId = TrackInfo.getString(rtcStats.getMembers(), "trackId");
                if (trackId == null) {
                    continue;
                }
                // Only one inbound entry is kept per trackId; a later entry replaces an earlier
                // one.
                inboundRtps.put(trackId, rtcStats);
            }
        }

        List<QNStatisticsReport> reports = new ArrayList<>();
        // report
        for (TrackInfo trackInfo : tracks) {
            QNStatisticsReport statsReport = null;
            if (trackInfo instanceof MediaTrack) {
                MediaTrack mediaTrack = (MediaTrack) trackInfo;
                RTCStats trackStats = tracksStats.get(mediaTrack.getTrackIdentifier());
                if (trackStats == null) {
                    continue;
                }
                // A local track with no matching track or outbound stats is skipped without a
                // report.
                List<RTCStats> rtpStats = outboundRtps.get(trackStats.getId());
                if (rtpStats == null) {
                    continue;
                }
                // Each outbound RTP entry produces a report that is dispatched on its own, but
                // only the one from the last entry is gathered into reports, and none if that last
                // build returned null.
                for (RTCStats stats : rtpStats) {
                    statsReport = mediaTrack.buildReport(trackStats, stats);
                    if (statsReport != null) {
                        // network
                        if (networkStats != null) {
                            // Only local-track reports get the network delay; remote reports leave
                            // it unset.
                            statsReport.messageTookTimeMs = TrackInfo.getLong(
                                    networkStats.getMembers(), "messageTookMs");
                        }
                        // handle local track stats
                        if (statsTimer.isReportDue()) {
                            QosManager.getInstance().reportMediaStatistics(statsReport);
                        }
                        dispatchReport(statsReport);
                    }
                }
                if (statsReport != null) {
                    reports.add(statsReport);
                }
            } else if (trackInfo instanceof RemoteTrackInfo) {
                RemoteTrackInfo remote = (RemoteTrackInfo) trackInfo;
                // Remote tracks are matched on getTrackId, whereas local tracks use
                // getTrackIdentifier.
                RTCStats trackStats = tracksStats.get(remote.getTrackId());
                if (trackStats == null) {
                    continue;
                }
                RTCStats rtpStats = inboundRtps.get(trackStats.getId());
                if (rtpStats == null) {
                    continue;
                }
                statsReport = remote.buildReport(trackStats, rtpStats);
                if (statsReport != null) {
                    // handle remote track stats
                    if (statsTimer.isReportDue()) {
                        QosManager.getInstance().reportMediaStatistics(statsReport);
                    }
                    dispatchReport(statsReport);
                    reports.add(statsReport);
                }
            }
        }

        // The batched network callback fires only on ticks that are multiples of 3000 and only
        // when at least one report was built.
        if (statsTimer.isReportDue() && reports.size() > 0) {
            reportListener.onNetworkStats(reports);
        }
    }

    /**
     * The listener receives a report only when stats are enabled and the tick count is a multiple
     * of intervalMs.
     */
    private void dispatchReport(QNStatisticsReport report) {
        if (report == null || !statsEnabled) {
            return;
        }

        if (statsTimer.shouldReport()) {
            reportListener.onStatisticsReport(report);
        }
    }

}
