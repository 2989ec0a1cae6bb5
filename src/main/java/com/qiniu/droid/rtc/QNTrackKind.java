/*
 * The two kinds of media a track carries: audio or video.
 */
package com.qiniu.droid.rtc;

public enum QNTrackKind {
    AUDIO,
    VIDEO
}
