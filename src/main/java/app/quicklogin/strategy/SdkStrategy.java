/*
 * Delegates both authorization steps to AuthnHelper and converts its ResultListener callbacks into
 * the quick-login listeners. requestPreMobile calls getPhoneInfo with the stored appId and the
 * appSecret argument. fetchToken calls loginAuth with the stored appId and appSecret. On failure,
 * code and description are joined with a space.
 */
package app.quicklogin.strategy;

import com.cmic.sso.wy.auth.AuthnHelper;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

/**
 * 移动 SDK 授权: 预取号和取号交给 AuthnHelper
 */
public class SdkStrategy extends AuthStrategy {
    public final AuthnHelper helper;
    public final String appId;
    public final String appSecret;

    public SdkStrategy(AuthnHelper helper, String appId, String appSecret) {
        this.helper = helper;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void requestPreMobile(String appSecret, final QuickLoginPreMobileListener listener) {
        helper.getPhoneInfo(appId, appSecret, new AuthnHelper.ResultListener() {
            @Override
            public void onSuccess(String result) {
                // Reports appId as the first argument, whereas fetchToken echoes the token it was
                // given.
                listener.onGetMobileNumberSuccess(appId, result);
            }

            @Override
            public void onFailure(String code, String desc) {
                listener.onGetMobileNumberError(appId, code + " " + desc);
            }
        });
    }

    @Override
    public void fetchToken(final String token, final QuickLoginTokenListener listener) {
        // The token argument is not sent to loginAuth; it only comes back to the listener
        // alongside the result.
        helper.loginAuth(appId, appSecret, new AuthnHelper.ResultListener() {
            @Override
            public void onSuccess(String accessCode) {
                listener.onGetTokenSuccess(token, accessCode);
            }

            @Override
            public void onFailure(String code, String desc) {
                listener.onGetTokenError(token, code + " " + desc);
            }
        });
    }
}
