/*
 * Final step of quick login. On success it sends the token and mobile number to the JS bridge as a
 * MobResult and closes the login screen. On error it shows a toast and reports a failed Response.
 */
package app.feature.common

import timber.log.Timber

import app.nav.UiUtils
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.YdQuickLogin
import tech.telbebex.livechat.app.js.MobResult

class YdTokenListener(
    private val login: YdQuickLogin,
) : QuickLoginTokenListener() {

    override fun onGetTokenError(ydToken: String, msg: String) {
        Timber.d("获取运营商授权码失败 YDToken:$ydToken msg:$msg")
        UiUtils.showToast("获取运营商授权码失败")
        // Unlike the success path, the error path does not call quitActivity.
        login.qtJs?.onMobResult(Response.error(msg = msg))
    }

    override fun onGetTokenSuccess(ydToken: String?, mobileNumber: String?) {
        // If either value is null, the method returns without reporting anything or closing the
        // screen.
        if (ydToken == null || mobileNumber == null) return
        login.qtJs?.onMobResult(
            Response.data(
                MobResult(token = ydToken, accessToken = mobileNumber))
        )

        login.quickLogin.quitActivity()

    }
}
