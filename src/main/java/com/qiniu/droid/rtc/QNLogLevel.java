package com.qiniu.droid.rtc;

/**
 * Same order as org.webrtc.Logging.Severity, which it is converted to by ordinal.
 */
public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    /**
     * NONE must stay last; adding a level anywhere shifts the ordinal mapping.
     */
    NONE
}
