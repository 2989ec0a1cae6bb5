package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.android.dns.DnsManager;

/**
 * Process-wide settings of the SDK. No DNS manager is set by default, so HTTP requests resolve hosts
 * through the platform.
 */
public class QNRTCEnv {
    private static QNLogLevel logLevel;
    private static DnsManager dnsManager;
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context, not the one passed, so an Activity passed here is not
        // retained.
        appContext = context.getApplicationContext();
    }

    public static void setLogLevel(QNLogLevel level) {
        // Stays null until it is set.
        logLevel = level;
    }

    public static QNLogLevel getLogLevel() {
        return logLevel;
    }

    public static DnsManager getDnsManager() {
        return dnsManager;
    }

    /**
     * True exactly when getDnsManager returns null.
     */
    public static boolean isUseDefaultHappyDns() {
        return dnsManager == null;
    }
}
