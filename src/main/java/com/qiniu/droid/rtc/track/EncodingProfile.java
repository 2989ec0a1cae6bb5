package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNTrackProfile;

/**
 * One layer of a published video track: its profile and the SSRC it is sent with.
 */
public class EncodingProfile {
    public final QNTrackProfile profile;
    /**
     * Boxed, so it may be null; unboxing a null value throws.
     */
    public final Long ssrc;

    public EncodingProfile(QNTrackProfile profile, Long ssrc) {
        this.profile = profile;
        this.ssrc = ssrc;
    }
}
