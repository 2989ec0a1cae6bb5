// Stand-in for NetEase Yidun's base SDK (not served on Maven Central): its debug log, through Timber.
package com.netease.nis.basesdk;

import timber.log.Timber;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Timber.d(message);
    }
}
