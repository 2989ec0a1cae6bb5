package com.qiniu.droid.rtc.engine;

import android.content.Context;

import com.qiniu.droid.rtc.util.DeviceUtils;

import org.webrtc.Logging;

public class ServerAddress {

    // Base address of the RTC service
    private static final String CLOUD_BASE_URL = "https://rtc.qiniuapi.com";
    // Base address used in the testing environment
    private static final String TESTING_BASE_URL = "http://203.0.113.28:3002";

    /**
     * Returns the testing base address when the device reports the testing environment as enabled,
     * otherwise the cloud address.
     */
    public static String getBaseUrl(Context cxt) {
        if (DeviceUtils.isTestingEnvEnabled(cxt)) {
            Logging.w("evn", "using testing env.");
            return TESTING_BASE_URL;
        }
        return CLOUD_BASE_URL;
    }
}
