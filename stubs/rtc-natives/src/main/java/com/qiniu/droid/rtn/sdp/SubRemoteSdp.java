// Stand-in for the SDK's native SDP helper (JNI, not served): writes the server's offer for subscribed tracks in plain Java.
package com.qiniu.droid.rtn.sdp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * One sending section per subscribed track, in the order of the request's "tracks" array; a track's
 * kind comes from its "kind" key and defaults to video.
 */
public class SubRemoteSdp {
    private final String rtpCapabilities;
    private final String streamId;
    private String transport;

    public SubRemoteSdp(String rtpCapabilities, String streamId) {
        this.rtpCapabilities = rtpCapabilities;
        this.streamId = streamId;
    }

    public void parseTransport(String response) {
        transport = response;
    }

    public void parseRestartIce(String response) {
        transport = response;
    }

    public SessionDescription createOffer(String tracksJson) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + rtpCapabilities + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        try {
            JSONArray tracks = new JSONObject(tracksJson).optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                boolean audio = "audio".equalsIgnoreCase(track.optString("kind"));
                sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                        .append("a=mid:").append(i).append("\r\n")
                        .append("a=setup:actpass\r\na=sendonly\r\n")
                        .append("a=msid:").append(streamId).append(' ').append(track.optString("trackid")).append("\r\n");
            }
        } catch (JSONException e) {
            return null;
        }
        return new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    }

    public void release() {
        transport = null;
    }
}
