/*
 * Lets page JavaScript signal readiness by calling onReady, which runs the registered
 * readyCallback if one is set.
 */
package app.welcome

import android.webkit.JavascriptInterface

/**
 * 配合JS的回调，使用这个对象获得回调函数
 */
class JsBridge {

    /**
     * H5准备就绪的回调函数
     */
    var readyCallback: (() -> Unit)? = null

    /**
     * js准备完成时，会调用这个函数
     */
    @JavascriptInterface
    fun onReady() {
        // JavaScript interface calls arrive on a WebView background thread.
        readyCallback?.invoke()
    }
}
