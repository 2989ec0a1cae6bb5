package com.qiniu.droid.rtc;

/**
 * A track as the app sees it: published by this user (local) or by another user (remote).
 */
public class QNTrackInfo {
    /**
     * Only muted has a public setter; the other fields are set within the package or by
     * subclasses.
     */
    protected String trackId;
    protected String userId;
    protected String tag;
    protected QNTrackKind kind;
    protected boolean master;
    /**
     * Volatile, so a mute set on one thread is seen by isMuted on another.
     */
    protected volatile boolean muted;

    public String getTrackId() {
        return trackId;
    }

    public String getUserId() {
        return userId;
    }

    public QNTrackKind getTrackKind() {
        return kind;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isAudio() {
        // Both isAudio and isVideo are false while kind is null.
        return kind == QNTrackKind.AUDIO;
    }

    public boolean isVideo() {
        return kind == QNTrackKind.VIDEO;
    }
}
