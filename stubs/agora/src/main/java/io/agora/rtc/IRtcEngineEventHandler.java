// Stand-in for Agora's RTC event handler (the full-sdk's native engine cannot load on a JVM): the events that the call screens receive from the stand-in RtcEngine, on its event thread.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /** A remote user joined the channel; elapsed is the time in ms since the local user joined. */
    public void onUserJoined(int uid, int elapsed) {
    }

    /** A remote user left the channel (reason 0: it left on its own). */
    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    /** The first video frame of a remote user was received. */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }
}
