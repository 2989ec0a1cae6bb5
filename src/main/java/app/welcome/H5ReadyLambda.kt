package app.welcome

import app.nav.UiUtils
import tech.telbebex.livechat.app.other.WelcomeActivity

/**
 * 预热的首页调用 qtJs.onReady(): 预加载的最后一步完成
 */
class H5ReadyLambda(val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        // onReady arrives on the JavaBridge thread.
        activity.runOnUiThread {
            // The spinner is hidden before progress advances, both on the UI thread.
            UiUtils.dismissProgress()
            activity.viewModel.advanceProgress()
        }
    }
}
