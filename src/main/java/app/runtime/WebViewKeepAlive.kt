/*
 * Tells AppData's WebView, if one is set, that its window became visible; otherwise it does
 * nothing.
 */
package app.runtime

import timber.log.Timber

import android.view.View
import tech.telbebex.livechat.app.app.AppData

object WebViewKeepAlive {

    @JvmStatic
    fun keepAlive() {
        Timber.d("WebView keepAlive")
        AppData.webView?.dispatchWindowVisibilityChanged(View.VISIBLE)
    }
}
