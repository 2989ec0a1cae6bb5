// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the operator sign-in service is not rebuilt; number prefetch and one-pass sign-in run through the in-tree AuthManager and its strategy for the SIM's operator (1 CTCC, 2 CMCC, 3 CUCC), whose operator services are not reachable here; the sign-in screens' lifecycle goes to the in-tree LoginLifecycleCallbacks; answers reach the listeners on the main thread.
package com.netease.nis.quicklogin;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.netease.nis.quicklogin.utils.LoginUiHelper;

import java.lang.ref.WeakReference;

import app.login.ui.LoginLifecycleCallbacks;
import app.quicklogin.AuthManager;
import app.quicklogin.strategy.AuthStrategy;

public class QuickLogin {
    private static QuickLogin instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String businessId;
    private final LoginUiHelper uiHelper;
    private AuthManager authManager;
    /** The token of the last number prefetch, handed to the one-pass sign-in. */
    private String token = "";

    private QuickLogin(Context context, String businessId) {
        this.context = context.getApplicationContext();
        this.businessId = businessId;
        uiHelper = new LoginUiHelper(this.context);
        ((Application) this.context).registerActivityLifecycleCallbacks(new LoginLifecycleCallbacks(uiHelper));
    }

    public static synchronized QuickLogin getInstance(Context context, String businessId) {
        if (instance == null) instance = new QuickLogin(context, businessId);
        return instance;
    }

    public void setUnifyUiConfig(UnifyUiConfig uiConfig) {
        uiHelper.c = uiConfig;
    }

    public void prefetchMobileNumber(final QuickLoginPreMobileListener listener) {
        uiHelper.k = new WeakReference<>(listener);
        AuthStrategy strategy = strategy();
        if (strategy == null) {
            main.post(() -> listener.onGetMobileNumberError(token, "unsupported operator"));
            return;
        }
        strategy.requestPreMobile(authManager.appSecret, new QuickLoginPreMobileListener() {
            @Override
            public void onGetMobileNumberSuccess(String ydToken, String mobileNumber) {
                token = ydToken;
                uiHelper.n = ydToken;
                main.post(() -> listener.onGetMobileNumberSuccess(ydToken, mobileNumber));
            }

            @Override
            public void onGetMobileNumberError(String ydToken, String msg) {
                main.post(() -> listener.onGetMobileNumberError(ydToken, msg));
            }
        });
    }

    public void onePass(final QuickLoginTokenListener listener) {
        AuthStrategy strategy = strategy();
        if (strategy == null) {
            main.post(() -> listener.onGetTokenError(token, "unsupported operator"));
            return;
        }
        strategy.fetchToken(token, new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String ydToken, String accessCode) {
                main.post(() -> listener.onGetTokenSuccess(ydToken, accessCode));
            }

            @Override
            public void onGetTokenError(String ydToken, String msg) {
                main.post(() -> listener.onGetTokenError(ydToken, msg));
            }
        });
    }

    /** Closes the sign-in screen; this stand-in opens none. */
    public void quitActivity() {
    }

    private synchronized AuthStrategy strategy() {
        if (authManager == null) {
            AuthManager.Config config = new AuthManager.Config();
            config.mobileNet = true;
            config.appId = businessId;
            config.appSecret = businessId;
            config.uiConfig = uiHelper.c;
            config.type = operatorType();
            authManager = new AuthManager(context, config);
        }
        return authManager.getStrategy();
    }

    /** 1 CTCC, 2 CMCC, 3 CUCC from the SIM; 0 without a known operator. */
    private int operatorType() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? "" : String.valueOf(tm.getSimOperator());
        switch (op) {
            case "46003": case "46005": case "46011": return 1;
            case "46000": case "46002": case "46004": case "46007": case "46008": return 2;
            case "46001": case "46006": case "46009": return 3;
            default: return 0;
        }
    }
}
