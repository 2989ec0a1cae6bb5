/*
 * Callbacks for the welcome screen's start-up flow. A granted permission opens the base-URL dialog
 * and a refusal finishes the activity. Saving that dialog stores and reloads both addresses and
 * then starts the preload. whenPreloaded passes an H5ReadyLambda to WebViewDestroyer and runs it.
 */
package app.welcome

import com.github.florent37.runtimepermission.PermissionResult
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.other.WelcomeActivity
import app.ui.binding.EditFormBinding

/**
 * 权限已授予: 选择服务器地址后开始加载
 */
class PermissionGrantedLambda(private val activity: WelcomeActivity) : (PermissionResult) -> Unit {
    /**
     * The permission result is ignored; reaching this callback is enough.
     */
    override fun invoke(result: PermissionResult) {
        WelcomeActivity.showBaseUrlDialog(activity)
    }
}

/**
 * 必需的权限被拒绝: 关闭启动页
 */
class FinishLambda(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}

/**
 * 保存输入的服务器和 H5 地址, 然后开始加载
 */
class SaveBaseUrlLambda(private val activity: WelcomeActivity, private val binding: EditFormBinding) : () -> Unit {
    override fun invoke() {
        ApiProvider.saveBaseUrl(binding.etBaseUrl.text.toString())
        ApiProvider.saveH5Url(binding.etH5Url.text.toString())
        // Both addresses are reloaded right after being saved, before the preload starts.
        ApiProvider.loadBaseUrl()
        ApiProvider.loadH5Url()
        WelcomeActivity.startPreload(activity)
    }
}

/**
 * 预加载完成: 销毁预热用的 WebView
 */
fun whenPreloaded(activity: WelcomeActivity) {
    WebViewDestroyer(H5ReadyLambda(activity)).run()
}
