/*
 * Copies the settings from a Config into fields and lazily builds one AuthStrategy chosen by the
 * numeric type, caching it in strategy so later getStrategy calls return the same instance.
 */
package app.quicklogin;

import android.content.Context;

import com.cmic.sso.wy.auth.AuthnHelper;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;

import app.quicklogin.strategy.AuthStrategy;
import app.quicklogin.strategy.FormStrategy;
import app.quicklogin.strategy.NetworkStrategy;
import app.quicklogin.strategy.SdkStrategy;

public final class AuthManager {
    public final Context context;
    public boolean mobileNet;
    public final String appKey;
    public final String appId;
    public final String appSecret;
    public final int type;
    public AuthStrategy strategy;

    public AuthManager(Context context, AuthManager.Config config) {
        this.context = context;
        this.mobileNet = config.mobileNet;
        this.appKey = config.appKey;
        this.appId = config.appId;
        this.appSecret = config.appSecret;
        this.type = config.type;
    }

    /**
     * Type 2 builds an SdkStrategy around the AuthnHelper singleton, 1 a NetworkStrategy and 3 a
     * FormStrategy. Any other type leaves strategy null, so every call tries again and returns
     * null. mobileNet is read only when the NetworkStrategy is built, so later changes to it do
     * not reach a cached strategy.
     */
    public final AuthStrategy getStrategy() {
        if (strategy != null) {
            return strategy;
        }

        if (type == 2) {
            strategy = new SdkStrategy(AuthnHelper.getInstance(context), appId, appSecret);

        } else if (type == 1) {
            strategy = new NetworkStrategy(context, appSecret, appId, mobileNet);

        } else if (type == 3) {
            strategy = new FormStrategy(context, appId, appSecret);
        }
        return strategy;
    }

    public static class Config {
        public boolean mobileNet;
        public String appKey;
        public String appId;
        public String appSecret;
        public UnifyUiConfig uiConfig;
        public int type;
    }
}
