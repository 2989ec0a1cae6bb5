/*
 * Outcome of switchCamera: a facing flag on success, or an error message on failure.
 */
package com.qiniu.droid.rtc;

public interface QNCameraSwitchResultCallback {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorMessage);
}
