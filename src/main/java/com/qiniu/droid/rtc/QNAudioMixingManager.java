/*
 * Obtained from getAudioMusicMixingManager; its only operation is stopAudioMixing.
 */
package com.qiniu.droid.rtc;

public abstract class QNAudioMixingManager {
    public abstract void stopAudioMixing();
}
