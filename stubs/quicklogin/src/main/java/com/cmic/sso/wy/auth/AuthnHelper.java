// Stand-in for the CMCC sign-in helper bundled in NetEase Yidun QuickLogin (not served on Maven Central): the operator service is not rebuilt; with no operator network here, getting the number and signing in answer onFailure on the main thread.
package com.cmic.sso.wy.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AuthnHelper {
    private static AuthnHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    private AuthnHelper() {
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) instance = new AuthnHelper();
        return instance;
    }

    /** The result of one request to the operator. */
    public interface ResultListener {
        void onSuccess(String result);

        void onFailure(String code, String desc);
    }

    public void getPhoneInfo(String appId, String appKey, ResultListener listener) {
        noOperatorNetwork(listener);
    }

    public void loginAuth(String appId, String appKey, ResultListener listener) {
        noOperatorNetwork(listener);
    }

    private void noOperatorNetwork(ResultListener listener) {
        main.post(() -> listener.onFailure("-1", "no operator network"));
    }
}
