// Stand-in for MobTech SecVerify (not served on Maven Central): the app-facing API; pre-verify and verify run through the in-tree no-UI core (PureImpl), whose vendor servers are not reachable here, and its answers reach the caller's handlers.
package com.mob.secverify;

import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;
import com.mob.secverify.pure.OperationCallback;
import com.mob.secverify.pure.core.PureImpl;
import com.mob.secverify.pure.entity.PreVerifyResult;

public class SecVerify {
    private static PureImpl pure;

    private SecVerify() {
    }

    private static synchronized PureImpl pure() {
        if (pure == null) pure = new PureImpl();
        return pure;
    }

    /** The core caches only successful steps, which never happen here (its servers are unreachable), so the choice changes nothing. */
    public static void setUseCache(boolean useCache) {
    }

    public static void preVerify(ResultCallback<Void> callback) {
        ResultCallback.Callback<Void> handlers = new ResultCallback.Callback<>();
        callback.initCallback(handlers);
        pure().preVerify(new OperationCallback<PreVerifyResult>() {
            @Override
            public void onComplete(PreVerifyResult data) {
                if (handlers.complete != null) handlers.complete.handle(null);
            }

            @Override
            public void onFailure(com.mob.secverify.pure.exception.VerifyException e) {
                fail(handlers, e);
            }
        });
    }

    public static void verify(VerifyResultCallback callback) {
        VerifyResultCallback.VerifyCallCallback handlers = new VerifyResultCallback.VerifyCallCallback();
        callback.initCallback(handlers);
        pure().oneKeyLogin(new OperationCallback<com.mob.secverify.pure.entity.VerifyResult>() {
            @Override
            public void onComplete(com.mob.secverify.pure.entity.VerifyResult data) {
                if (handlers.complete != null) {
                    handlers.complete.handle(new VerifyResult(data.getToken(), data.getOpToken(), data.getOperator()));
                }
            }

            @Override
            public void onFailure(com.mob.secverify.pure.exception.VerifyException e) {
                fail(handlers, e);
            }
        });
    }

    private static void fail(ResultCallback.Callback<?> handlers, com.mob.secverify.pure.exception.VerifyException e) {
        if (handlers.error == null) return;
        handlers.error.handle(e == null ? new VerifyException(6119000, "unknown error")
                : new VerifyException(e.getCode(), e.getMessage()));
    }
}
