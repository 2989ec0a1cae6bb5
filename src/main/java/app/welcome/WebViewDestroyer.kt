/*
 * A Runnable that destroys the web view held in the host activity's binding.
 */
package app.welcome

import tech.telbebex.livechat.app.other.WelcomeActivity

/**
 * 销毁WebView，释放内存的资源消耗
 */
class WebViewDestroyer(private val host: H5ReadyLambda) : Runnable {
    override fun run() {
        host.activity.binding.webView.destroy()
    }
}
