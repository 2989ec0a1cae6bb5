package tech.telbebex.livechat.app.common

import tech.telbebex.livechat.app.app.AppData

/**
 * 首页 (appConfig.homeUrl): 它的 qtJs 是 AppData.qtJs, 负责收发 websocket 消息; 它的 WebView 由 WebViewKeepAlive 保活
 */
class MainWebViewActivity : WebViewActivity() {
    override fun init() {
        super.init()
        AppData.qtJs = jsBridge
        AppData.webView = binding.webView
    }

    override fun onDestroy() {
        // Globals are cleared only if they still belong to this page, so a newer home page's
        // bridge survives.
        if (AppData.qtJs === jsBridge) {
            AppData.qtJs = null
            AppData.webView = null
        }
        super.onDestroy()
    }
}
