// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A connection with no transport: offers and answers are plain SDP written from the senders, and ICE
 * reports CHECKING then CONNECTED once both descriptions are set. Callbacks run on the factory's
 * signalling thread, as in WebRTC.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum KeyType { RSA, ECDSA }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
        default void onTrack(RtpTransceiver transceiver) { }
    }

    private final Observer observer;
    private final Executor signalingThread;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean closed;
    private final org.webrtc.audio.AudioDeviceModule audioDeviceModule;
    private boolean recording;

    PeerConnection(Observer observer, Executor signalingThread, org.webrtc.audio.AudioDeviceModule audioDeviceModule) {
        this.observer = observer;
        this.signalingThread = signalingThread;
        this.audioDeviceModule = audioDeviceModule;
    }

    /**
     * The stream ids are ignored; writeSdp puts every sender under the msid stream name "stream".
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /**
     * Drops the sender from the list, so it leaves getSenders and later SDP; in WebRTC's Unified
     * Plan the sender stays, with its track cleared.
     */
    public boolean removeTrack(RtpSender sender) { return senders.remove(sender); }

    public List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    /**
     * The offer is written from the senders, not by a media engine; each mandatory
     * OfferToReceiveAudio or OfferToReceiveVideo set to "true" adds one recvonly section.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder(writeSdp("actpass"));
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if ("true".equals(pair.getValue()) && pair.getKey().startsWith("OfferToReceive")) {
                sdp.append(pair.getKey().endsWith("Audio") ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
                        : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 H264/90000\r\n").append("a=recvonly\r\n");
            }
        }
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("no remote description");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp("active")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            // The description is stored without parsing and always succeeds, where WebRTC rejects
            // malformed SDP.
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        // The report is always empty here, where WebRTC fills it with stats.
        signalingThread.execute(() -> callback.onStatsDelivered(new RTCStatsReport(System.nanoTime() / 1000, new HashMap<>())));
    }

    public void close() {
        signalingThread.execute(() -> {
            if (!closed) {
                closed = true;
                record(false);
                iceState = IceConnectionState.CLOSED;
                observer.onIceConnectionChange(iceState);
            }
        });
    }

    public void dispose() {
        signalingThread.execute(() -> record(false));
        closed = true;
        senders.clear();
    }

    /** A connected connection that sends audio keeps the microphone recording. */
    private void record(boolean on) {
        if (on != recording && audioDeviceModule instanceof org.webrtc.audio.JavaAudioDeviceModule) {
            recording = on;
            if (on) {
                ((org.webrtc.audio.JavaAudioDeviceModule) audioDeviceModule).startRecording();
            } else {
                ((org.webrtc.audio.JavaAudioDeviceModule) audioDeviceModule).stopRecording();
            }
        }
    }

    private void connectIfReady() {
        if (closed || localDescription == null || remoteDescription == null) {
            return;
        }
        // No candidates are gathered and no signaling or gathering changes are reported; ICE jumps
        // from CHECKING to CONNECTED in one call.
        if (iceState != IceConnectionState.CONNECTED) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
        // A renegotiation that adds an audio sender starts the microphone too.
        for (RtpSender sender : senders) {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(sender.track().kind())) {
                record(true);
            }
        }
    }

    private String writeSdp(String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (RtpSender sender : senders) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(sender.track().kind());
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=sendrecv\r\n")
                    .append("a=msid:stream ").append(sender.id()).append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
                            : "a=rtpmap:96 H264/90000\r\n");
        }
        return sdp.toString();
    }
}
