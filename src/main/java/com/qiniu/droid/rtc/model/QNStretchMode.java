/*
 * How a track's video fills its box in a merged layout; each mode carries the string written into
 * JSON.
 */
package com.qiniu.droid.rtc.model;

public enum QNStretchMode {
    ASPECT_FILL("aspectFill"),
    ASPECT_FIT("aspectFit"),
    SCALE_TO_FIT("scaleToFit");

    private final String mode;

    QNStretchMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
