/*
 * Told which output route audio moved to, speakerphone or earpiece.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

public interface AudioRouteListener {
    void onAudioRouteChanged(QNAudioDevice audioDevice);
}
