package app.runtime

import android.view.View
import tech.telbebex.livechat.app.app.AppData

object WebViewKeepAlive {

    @JvmStatic
    fun keepAlive() {
        s.a.a.d.a("WebView keepAlive")
        AppData.webView?.dispatchWindowVisibilityChanged(View.VISIBLE)
    }
}
