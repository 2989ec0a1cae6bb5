// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class RtpSender {
    private final String id;
    private MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    private FrameEncryptorImpl frameEncryptor;

    public RtpSender(MediaStreamTrack track) {
        this.id = track.id();
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding(null, true, null));
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    /**
     * Ignores takeOwnership and always returns true; WebRTC's sender can fail and disposes a track
     * it owned before.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public RtpParameters getParameters() { return parameters; }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }

    public void setFrameEncryptor(FrameEncryptorImpl frameEncryptor) { this.frameEncryptor = frameEncryptor; }

    public void dispose() { }
}
