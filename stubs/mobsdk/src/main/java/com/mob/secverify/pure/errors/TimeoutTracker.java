// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the timeout tracker of a call; calls here end at once, so it watches nothing.
package com.mob.secverify.pure.errors;

import com.mob.secverify.pure.OperationCallback;

public class TimeoutTracker {
    public TimeoutTracker(OperationType type, OperationCallback callback) {
    }

    public void start() {
    }

    public void stop() {
    }
}
