// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): its log, through Timber.
package com.mob.secverify.log;

import timber.log.Timber;

public class VerifyLog {
    private static final VerifyLog instance = new VerifyLog();

    public static void prepare() {
    }

    public static VerifyLog getInstance() {
        return instance;
    }

    public void d(String format, Object... args) { Timber.d(format, args); }
    public void d(Throwable t, String format, Object... args) { Timber.d(t, format, args); }
    public void i(String format, Object... args) { Timber.i(format, args); }
    public void w(Throwable t, String format, Object... args) { Timber.w(t, format, args); }
}
