/*
 * Drives screen-capture permission and capturer creation through shared static state.
 * requestPermission launches the system projection consent dialog, onActivityResult records
 * whether the user approved and keeps the returned intent, and createCapturer builds a WebRTC
 * screen capturer from that intent. The calls must happen in that order, since createCapturer
 * returns null until approval has been recorded.
 */
package com.qiniu.droid.rtc.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.webrtc.Logging;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

@TargetApi(21)
public final class ScreenCaptureHelper {
    public static boolean approved = false;
    public static Intent resultData = null;

    public static void requestPermission(Activity activity) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // This initiates a prompt dialog for the user to confirm screen projection.
        activity.startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(),
                8000);
    }

    public static boolean onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Results for other request codes leave approved unchanged, so the returned value then
        // reflects the last screen-capture decision.
        if (requestCode == 8000) {
            approved = resultCode == Activity.RESULT_OK;
            // A denial keeps any earlier resultData, but createCapturer still refuses because
            // approved is now false.
            if (approved) {
                resultData = data;
            }
        }
        return approved;
    }

    public static VideoCapturer createCapturer() {
        if (!approved) {
            Logging.e("ScreenCapture", "User didn't approve permission to screen capture.");
            return null;
        }
        return new ScreenCapturerAndroid(
                resultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logging.i("ScreenCapture", "Screen capture stopped.");
            }
        });
    }
}
