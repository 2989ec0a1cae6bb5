/*
 * Holds the audio format, the device manager and a flag for whether mixing is on; stopAudioMixing
 * clears that flag and does nothing else.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingManager;

/**
 * Music mixing into the device's audio; nothing is mixed until mixing starts.
 */
public class AudioMixingManagerImpl extends QNAudioMixingManager {
    private final QNAudioFormat audioFormat;
    private final AudioDeviceManager audioDeviceManager;
    private boolean mixing;

    public AudioMixingManagerImpl(QNAudioFormat audioFormat, AudioDeviceManager audioDeviceManager) {
        this.audioFormat = audioFormat;
        this.audioDeviceManager = audioDeviceManager;
    }

    @Override
    public void stopAudioMixing() {
        mixing = false;
    }
}
