/*
 * Audio output routes, each with a fixed integer value: speakerphone 0, earpiece 1.
 */
package com.qiniu.droid.rtc.model;

public enum QNAudioDevice {
    SPEAKER_PHONE(0),
    EARPIECE(1);

    private final int value;

    QNAudioDevice(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
