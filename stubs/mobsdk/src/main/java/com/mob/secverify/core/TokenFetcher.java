// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): fetches the sign-in token from the vendor's server, which is not reachable here, so the request fails.
package com.mob.secverify.core;

import com.mob.secverify.exception.VerifyException;

public class TokenFetcher {
    public void requestToken(boolean authorize, InternalCallback callback) {
        callback.onFailure(new VerifyException(6119167, "no token server"));
    }
}
