// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): an operator's pre-verify and verify; with no operator network here, both fail.
package com.mob.secverify.pure.core.ope;

import com.mob.secverify.pure.exception.VerifyErr;
import com.mob.secverify.pure.exception.VerifyException;

import java.util.HashMap;

public abstract class OperatorImpl {
    /** The operator's settings from the server config. */
    protected final HashMap config;

    protected OperatorImpl(HashMap config) {
        this.config = config;
    }

    public void preVerify(InternalCallback callback) {
        callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getCode(), "no operator network"));
    }

    public void verify(InternalCallback callback) {
        callback.onFailure(new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_TOKEN_ERR.getCode(), "no operator network"));
    }
}
