// Stand-in for the CMCC sign-in helper bundled in NetEase Yidun QuickLogin (not served on Maven Central): the operator service is not rebuilt; only the instance is handed out.
package com.cmic.sso.wy.auth;

import android.content.Context;

public class AuthnHelper {
    private static AuthnHelper instance;

    private AuthnHelper() {
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) instance = new AuthnHelper();
        return instance;
    }
}
