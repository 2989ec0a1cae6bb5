// Stand-in for the SDK's native SDP helper (JNI, not served): writes the server's answer to the local offer in plain Java.
package com.qiniu.droid.rtn.sdp;

import org.webrtc.SessionDescription;

/**
 * The answer mirrors the offer: each sending section is received, and the DTLS role is passive.
 */
public class PubRemoteSdp {
    private final String rtpCapabilities;
    private String localSdp;
    private String response;

    public PubRemoteSdp(String rtpCapabilities) {
        this.rtpCapabilities = rtpCapabilities;
    }

    public void setLocalSdp(String sdp) {
        localSdp = sdp;
    }

    public void parsePubPcResponse(String response) {
        this.response = response;
    }

    public void parseRestartResponse(String response) {
        this.response = response;
    }

    public SessionDescription createAnswer() {
        return createAnswerForOffer(localSdp);
    }

    public SessionDescription createAnswerForOffer(String offer) {
        String answer = offer.replace("a=setup:actpass", "a=setup:passive").replace("a=sendrecv", "a=recvonly");
        return new SessionDescription(SessionDescription.Type.ANSWER, answer);
    }

    public void release() {
        localSdp = null;
        response = null;
    }
}
