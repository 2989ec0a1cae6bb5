// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the vendor's cached sign-in (mode -1: off), which needs its server; a request for an access code fails.
package com.mob.secverify.login.impl.cache;

import com.mob.secverify.core.InternalCallback;
import com.mob.secverify.exception.VerifyException;

public class CacheOAuthManager {
    private static final CacheOAuthManager instance = new CacheOAuthManager();

    public static CacheOAuthManager getInstance() {
        return instance;
    }

    public int getMode() { return -1; }
    public String getCachedPhone() { return null; }
    public String getAuthCode() { return null; }

    public void requestAccessCode(String phone, InternalCallback callback) {
        callback.onFailure(new VerifyException(6119127, "no access-code server"));
    }
}
