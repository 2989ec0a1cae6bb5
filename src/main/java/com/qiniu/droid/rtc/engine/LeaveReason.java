/*
 * Whether leaving a room started on this side or the other.
 */
package com.qiniu.droid.rtc.engine;

public enum LeaveReason {
    LOCAL,
    REMOTE
}
