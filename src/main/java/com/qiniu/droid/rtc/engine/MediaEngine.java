/*
 * Builds an SDP offer from a short-lived peer connection and hands it to an SdpListener. start
 * disposes of any earlier connection, creates a new one with no ICE servers, and asks it for an
 * offer with receive-audio and receive-video constraints; the result comes back asynchronously
 * through the SdpObserver. release disposes the connection and does nothing once it is gone, so it
 * can be called repeatedly. Of the PeerConnection.Observer callbacks, only an added stream does
 * anything, and that is a log line.
 */
package com.qiniu.droid.rtc.engine;

import java.util.ArrayList;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Gives the media capabilities of this device as an SDP offer that receives audio and video; the
 * room sends it with its auth request.
 */
public class MediaEngine implements PeerConnection.Observer {
    /**
     * Receives the outcome of start: the offer on success, or an OperationResult with code 20300
     * on any failure.
     */
    public interface SdpListener {
        void onLocalDescription(SessionDescription sdp);

        void onError(OperationResult result);
    }

    private final SdpListener listener;
    private final PeerConnectionFactory factory;
    /**
     * Null before start and after release; replaced on each start.
     */
    private PeerConnection peerConnection;

    public MediaEngine(SdpListener listener, PeerConnectionFactory factory) {
        this.listener = listener;
        this.factory = factory;
    }

    public void start() {
        // Disposes of any connection from an earlier start, so only one is alive at a time.
        release();
        // An empty ICE server list; the connection is only used to produce an offer.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
        // createPeerConnection returns null on failure; report code 20300 and stop before asking
        // for an offer.
        if (peerConnection == null) {
            listener.onError(new OperationResult(20300, "fail to create peerConnection"));
            return;
        }
        MediaConstraints constraints = new MediaConstraints();
        // These mandatory constraints make the offer include audio and video receive sections even
        // though no local tracks are added.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The offer is passed on without setLocalDescription, so onSetSuccess and
                // onSetFailure are never reached by this observer.
                listener.onLocalDescription(sdp);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                // Creation failures reuse code 20300 with the WebRTC error text appended.
                listener.onError(new OperationResult(20300, "create capability offer failed: " + error));
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, constraints);
    }

    /**
     * Synchronized so two threads releasing at once cannot both dispose the same connection.
     */
    public synchronized void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // Only logged: this connection never applies a remote description.
        Logging.d("MediaEngine", "unexpected stream " + stream.getId());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
