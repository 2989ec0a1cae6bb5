// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the result of an internal request.
package com.mob.secverify.core;

import com.mob.secverify.exception.VerifyException;

public interface InternalCallback {
    void onSuccess(Object data);

    void onFailure(VerifyException e);
}
