/*
 * Three quality levels for a track, from low to high.
 */
package com.qiniu.droid.rtc;

public enum QNTrackProfile {
    LOW,
    MEDIUM,
    HIGH
}
