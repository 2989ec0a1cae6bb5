/*
 * Defines the two abstract steps every login strategy supplies, plus a shared requestToken that
 * sends a GET to the given URL either over the mobile network or as a form request, according to
 * useMobileNet. Both paths pass the response to onTokenSuccess or onTokenError. Those hooks do
 * nothing here, so the listener is reached only if a subclass overrides them.
 */
package app.quicklogin.strategy;

import android.content.Context;

import com.netease.nis.basesdk.HttpUtil;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import app.login.ui.LoginSession;

/**
 * 抽象授权策略
 */
public abstract class AuthStrategy {
    abstract public void requestPreMobile(String appSecret, QuickLoginPreMobileListener listener);

    abstract public void fetchToken(String token, QuickLoginTokenListener listener);

    /**
     * Defaults to true, so requestToken takes the mobile-network path unless this is set to false.
     */
    public boolean useMobileNet = true;

    // RequestToken --------------------------------------

    public void onTokenSuccess(String result, String appId, QuickLoginTokenListener listener) {
    }

    public void onTokenError(int status, String result, String appId, QuickLoginTokenListener listener) {
    }


    public void requestToken(final Context context, final String url, final String appId, final QuickLoginTokenListener listener) {
        if (useMobileNet) {
            HttpUtil.doGetRequestByMobileNet(context, url, new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String result) {
                    onTokenSuccess(result, appId, listener);
                }

                @Override
                public void onError(int status, String result) {
                    // Both branches record the failed URL on the LoginSession singleton before the
                    // hook runs, so an onTokenError override can read it. Each later failure
                    // overwrites it.
                    LoginSession.getInstance().data.failedUrl = url;
                    onTokenError(status, result, appId, listener);
                }
            });
        } else {
            HttpUtil.doGetRequestByForm(url, new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String result) {
                    onTokenSuccess(result, appId, listener);
                }

                @Override
                public void onError(int status, String result) {
                    LoginSession.getInstance().data.failedUrl = url;
                    onTokenError(status, result, appId, listener);
                }
            });
        }
    }
}
