// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    private FrameDecryptorImpl frameDecryptor;

    public RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }

    public String id() { return track.id(); }

    /**
     * Stored only; no frame is ever decrypted.
     */
    public void setFrameDecryptor(FrameDecryptorImpl frameDecryptor) { this.frameDecryptor = frameDecryptor; }
}
