/*
 * Implements operator gateway authorization on top of AuthStrategy. requestPreMobile and
 * fetchToken each build a URL from GATEWAY and appId and pass it to the inherited requestToken.
 * The overridden onTokenSuccess and onTokenError turn the gateway's reply into listener calls. A
 * reply counts as success only when it parses as JSON with a non-empty accessCode. The pre-mobile
 * request wraps its listener so that token results reach the mobile-number listener.
 */
package app.quicklogin.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import org.json.JSONObject;

/**
 * 运营商网关授权: 预取号和取号都向网关发 GET (mobileNet 时走移动网络), 网关答 JSON {accessCode}
 */
public class NetworkStrategy extends AuthStrategy {
    /** 运营商网关 (占位域名) */
    public static final String GATEWAY = "https://gateway.operator.example/";

    public final Context context;
    public final String appSecret;
    public final String appId;

    public NetworkStrategy(Context context, String appSecret, String appId, boolean mobileNet) {
        this.context = context;
        this.appSecret = appSecret;
        this.appId = appId;
        // useMobileNet is inherited from AuthStrategy; FormStrategy passes false here.
        this.useMobileNet = mobileNet;
    }

    @Override
    public void requestPreMobile(String appSecret, final QuickLoginPreMobileListener listener) {
        // The URL uses the appSecret argument, while appId comes from the field.
        requestToken(context, GATEWAY + "preMobile?appId=" + appId + "&appSecret=" + appSecret, appId, new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String ydToken, String accessCode) {
                listener.onGetMobileNumberSuccess(ydToken, accessCode);
            }

            @Override
            public void onGetTokenError(String ydToken, String msg) {
                listener.onGetMobileNumberError(ydToken, msg);
            }
        });
    }

    @Override
    public void fetchToken(String token, QuickLoginTokenListener listener) {
        requestToken(context, GATEWAY + "token?appId=" + appId + "&token=" + token, appId, listener);
    }

    @Override
    public void onTokenSuccess(String result, String appId, QuickLoginTokenListener listener) {
        try {
            JSONObject json = new JSONObject(result);
            String accessCode = json.optString("accessCode");
            // optString yields an empty string for a missing key, so a missing and an empty
            // accessCode both take the error path with the raw body.
            if (TextUtils.isEmpty(accessCode)) {
                listener.onGetTokenError(appId, "网关未返回授权码: " + result);
            } else {
                listener.onGetTokenSuccess(appId, accessCode);
            }
        } catch (Exception e) {
            // Catches any exception, including one thrown by the listener's success callback
            // above, and reports it as a format error with the raw body.
            listener.onGetTokenError(appId, "网关返回格式错误: " + result);
        }
    }

    @Override
    public void onTokenError(int status, String result, String appId, QuickLoginTokenListener listener) {
        // Joins status and body with a space: 500 and "busy" become "500 busy".
        listener.onGetTokenError(appId, status + " " + result);
    }
}
