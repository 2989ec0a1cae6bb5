package tech.telbebex.livechat.app.common

import android.app.Activity
import app.welcome.JsBridge2
import com.netease.nis.quicklogin.QuickLogin

/**
 * 易盾一键登录: JsBridge2.mobVerify 创建 quickLogin, 结果交给 qtJs
 */
class YdQuickLogin(val activity: Activity, val qtJs: JsBridge2?) {
    /**
     * Set by JsBridge2.mobVerify; reading it before then throws.
     */
    lateinit var quickLogin: QuickLogin
}
