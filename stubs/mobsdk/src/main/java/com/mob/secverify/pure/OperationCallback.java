// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the caller's side of a no-UI core call.
package com.mob.secverify.pure;

import com.mob.secverify.pure.exception.VerifyException;

public abstract class OperationCallback<T> {
    public abstract void onComplete(T data);

    public abstract void onFailure(VerifyException e);

    /** Whether the caller no longer wants the result; callers here always do. */
    public boolean isCanceled() {
        return false;
    }
}
