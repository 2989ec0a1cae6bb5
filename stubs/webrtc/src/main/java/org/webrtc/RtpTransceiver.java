// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class RtpTransceiver {
    private final RtpSender sender;
    private final RtpReceiver receiver;

    public RtpTransceiver(RtpSender sender, RtpReceiver receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }
}
