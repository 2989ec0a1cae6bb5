/*
 * Reports screen capture as supported on Android Lollipop or later only.
 */
package com.qiniu.droid.rtc;

import android.os.Build;

public class QNScreenCaptureUtil {
    public static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
