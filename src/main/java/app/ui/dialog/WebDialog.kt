/*
 * Shows a web page in a transparent, full-height dialog whose WebView gets the app's cookies for
 * that address before loading. The constructor sets up the window, copies the cookies, configures
 * and loads the WebView, then hands itself to the binding as the web model. A back press does not
 * close it directly; it asks for confirmation first.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.databinding.DataBindingUtil
import app.nav.CookieSync
import app.nav.UiUtils
import app.ui.binding.WebBaseBinding
import tech.telbebex.livechat.app.R

class WebDialog(context: Context, url: String, showStatusBar: Boolean)
    : Dialog(context, R.style.Theme_WebDialog) {

    val binding = DataBindingUtil.inflate<WebBaseBinding>(LayoutInflater.from(context), R.layout.popup_webview, null, false)

    init {
        with(window!!) {
            decorView.setPadding(0, 0, 0, 0)
            setDimAmount(0f)

            if (!showStatusBar) {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
        }

        setContentView(binding.root)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.displayMetricsLazy.value.heightPixels)

        // 同步cookies
        val cookieManager = CookieManager.getInstance()
        // Cookies are synced before loadUrl, so the first request already carries them.
        CookieSync.syncCookies(url, cookieManager)

        // WebView
        with(binding.webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.loadsImagesAutomatically = true
            webChromeClient = WebChromeClient()
            // Fully transparent background, so with zero dim whatever lies beneath shows through
            // wherever the page itself is transparent.
            setBackgroundColor(Color.parseColor("#00000000"))

            loadUrl(url)
        }

        binding.setWebModel(this)
    }

    /**
     * Replaces the default close on back: a confirmation dialog opens, only its confirm button
     * dismisses this dialog, and cancel does nothing.
     */
    override fun onBackPressed() {
        DialogBuilder(context)
            .title("温馨提示")
            .message("关闭当前页面")
            .confirm { dismiss() }
            .cancel { }
            .show()
    }

}
