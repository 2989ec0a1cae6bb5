// Stand-in for MobTech SecVerify (not served on Maven Central): the operator sign-in service is not rebuilt; with no operator network here, each step answers its failure handler.
package com.mob.secverify;

import android.os.Handler;
import android.os.Looper;

import com.mob.secverify.exception.VerifyException;

public class SecVerify {
    private static final int NO_OPERATOR_NETWORK = 6119002;

    private SecVerify() {
    }

    public static void setUseCache(boolean useCache) {
    }

    public static void preVerify(ResultCallback<Void> callback) {
        ResultCallback.Callback<Void> handlers = new ResultCallback.Callback<>();
        callback.initCallback(handlers);
        fail(handlers, "preVerify");
    }

    public static void verify(VerifyResultCallback callback) {
        VerifyResultCallback.VerifyCallCallback handlers = new VerifyResultCallback.VerifyCallCallback();
        callback.initCallback(handlers);
        fail(handlers, "verify");
    }

    private static void fail(ResultCallback.Callback<?> handlers, String step) {
        if (handlers.error == null) return;
        VerifyException e = new VerifyException(NO_OPERATOR_NETWORK, step + ": no operator network");
        new Handler(Looper.getMainLooper()).post(() -> handlers.error.handle(e));
    }
}
