/*
 * Handles the result of the quick-login mobile number pre-fetch. On error it reports a failed
 * Response to the JS bridge and closes the login screen. On success with a usable token it starts
 * onePass, and the YdTokenListener it passes reports the final result and closes the screen.
 */
package app.feature.common

import timber.log.Timber

import app.nav.UiUtils
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.YdQuickLogin

class PreMobileNumberListener(
    private val login: YdQuickLogin,
) : QuickLoginPreMobileListener() {

    override fun onGetMobileNumberError(ydToken: String?, msg: String?) {
        Timber.d("预取号失败 YDToken:$ydToken msg:$msg")
        // If qtJs is null, no result reaches the JS side, but the screen still closes.
        login.qtJs?.onMobResult(Response.error(msg = msg ?: ""))
        login.quickLogin.quitActivity()
    }

    override fun onGetMobileNumberSuccess(ydToken: String?, mobileNumber: String?) {
        Timber.d("预取号成功 YDToken:$ydToken mobileNumber:$mobileNumber")
        // A null or blank token ends the flow with a toast instead of calling onePass.
        if (ydToken.isNullOrBlank()) {
            UiUtils.showToast("token为空")
            login.quickLogin.quitActivity()
        } else {
            Timber.d("预取号成功 YDToken:$ydToken mobileNumber:$mobileNumber")
            login.quickLogin.onePass(YdTokenListener(login))
        }
    }
}
