// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the operator config comes from the vendor's server, which is not reachable here, so loading fails.
package com.mob.secverify.core;

import com.mob.secverify.exception.VerifyException;

public class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return instance;
    }

    public void load(Object params, InternalCallback callback) {
        callback.onFailure(new VerifyException(6119121, "no config server"));
    }
}
