/*
 * Runs the same gateway flow as NetworkStrategy, with useMobileNet set to false.
 */
package app.quicklogin.strategy;

import android.content.Context;

/**
 * 表单授权: 与网关授权相同, 但请求走当前网络 (不限移动网络)
 */
public class FormStrategy extends NetworkStrategy {
    public FormStrategy(Context context, String appId, String appSecret) {
        super(context, appSecret, appId, false);
    }
}
