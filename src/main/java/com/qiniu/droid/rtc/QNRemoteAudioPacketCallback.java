/*
 * Callback type with no methods, registered per track with setRemoteAudioPacketCallback.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteAudioPacketCallback {
}
