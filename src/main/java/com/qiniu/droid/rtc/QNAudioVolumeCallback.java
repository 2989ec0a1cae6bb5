/*
 * Per-track volume report, registered through setAudioVolumeCallback for a given QNTrackInfo.
 */
package com.qiniu.droid.rtc;

public interface QNAudioVolumeCallback {
    void onVolumeChanged(QNTrackInfo trackInfo, double volume);
}
