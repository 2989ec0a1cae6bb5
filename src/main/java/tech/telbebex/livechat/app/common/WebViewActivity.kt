/*
 * Shows a web page and optionally gives it the qtJs bridge, which the share and sign-in helpers
 * are built around. AppData.currentQtJs points at the bridge of the page created or resumed last.
 * Only that page's onDestroy clears it. File-chooser requests reach startSelectImage from
 * FileChooserChromeClient. onDestroy releases the media player and both broadcast receivers.
 */
package tech.telbebex.livechat.app.common

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebViewClient
import app.base.BaseActivity
import app.feature.common.FileChooserChromeClient
import app.feature.common.ImageCompressCallback
import app.feature.common.UriListCallback
import app.feature.common.VideoSelectCallback
import app.feature.common.WebViewViewModel
import app.nav.CookieSync
import app.ui.binding.WebViewBaseBinding
import app.welcome.JsBridge2
import com.yanzhenjie.album.Album
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.app.AppData
import unnamed.FileChooserCallback

/**
 * 网页页面: 加载 extra "url", 标题 "title"; "noQtJs" 为 false 时注册 qtJs (JsBridge2)
 */
open class WebViewActivity : BaseActivity<WebViewViewModel, WebViewBaseBinding>() {
    var jsBridge: JsBridge2? = null
    var mediaPlayer: MediaPlayer? = null
    var shareQQ: ShareQQ? = null
    var shareWx: ShareWx? = null
    var signInWx: SignInWx? = null
    /**
     * mobVerify and location dereference jsBridge with !!, so they throw on first use if "noQtJs"
     * left it null. quickLogin accepts a null bridge.
     */
    val mobVerify by lazy { MobVerify(jsBridge!!) }
    val quickLogin by lazy { YdQuickLogin(this, jsBridge) }
    val location by lazy { Location(this, jsBridge!!) }

    override fun getViewModelClass() = WebViewViewModel::class.java

    override fun provideLayoutId() = R.layout.activity_web_view

    @SuppressLint("SetJavaScriptEnabled")
    override fun init() {
        // A missing url becomes an empty string, which is still passed to the cookie sync and
        // loaded.
        val url = intent.getStringExtra("url") ?: ""
        binding.titleView.text = intent.getStringExtra("title")
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // With a plain WebViewClient, link navigation stays inside this WebView and is not handed
        // to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = FileChooserChromeClient(this)
        if (!intent.getBooleanExtra("noQtJs", false)) {
            val bridge = JsBridge2(this, webView)
            jsBridge = bridge
            webView.addJavascriptInterface(bridge, "qtJs")
            // Set here and again in onResume, so whichever page comes to the front owns the global
            // bridge.
            AppData.currentQtJs = bridge
            shareQQ = ShareQQ(bridge, AppData.appConfig?.createTencent())
            shareWx = ShareWx(this, bridge)
            signInWx = SignInWx(this, bridge)
        }
        // Cookies are synced before loadUrl, so the first request can carry them.
        CookieSync.syncCookies(url, CookieManager.getInstance())
        webView.loadUrl(url)
    }

    /**
     * 页面的文件选择: image 从相册选最多 maxSelected 张 (压缩后回传), video 从相册选视频, 其余拍照; 取消时回传空数组
     */
    @Suppress("UNCHECKED_CAST")
    fun startSelectImage(filePathCallback: ValueCallback<Array<Uri>>, maxSelected: Int, mime: String) {
        // The same object, cast to the nullable-element type that VideoSelectCallback and
        // ImageCompressCallback accept; UriListCallback and FileChooserCallback get the original.
        val callback = filePathCallback as ValueCallback<Array<Uri?>>
        when {
            mime.startsWith("image") -> Album.image(this).multipleChoice()
                .selectCount(maxSelected)
                .onResult(UriListCallback(this, filePathCallback))
                .onCancel(FileChooserCallback(0, filePathCallback))
                .start()
            mime.startsWith("video") -> Album.video(this).multipleChoice()
                .selectCount(maxSelected)
                .onResult(VideoSelectCallback(callback))
                .onCancel(FileChooserCallback(1, filePathCallback))
                .start()
            else -> Album.camera(this).image()
                .onResult(ImageCompressCallback(callback, this))
                .onCancel(FileChooserCallback(2, filePathCallback))
                .start()
        }
    }

    override fun onResume() {
        super.onResume()
        // The bridge of the page in front answers the call view models.
        jsBridge?.let { AppData.currentQtJs = it }
    }

    /**
     * Back first walks the WebView's history; the activity closes only when there is nothing left
     * to go back to.
     */
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        shareWx?.unregisterShareReceiver()
        signInWx?.unregisterReceiver()
        // Cleared only if no other page has taken the global bridge since. With no bridge, a null
        // currentQtJs matches and stays null.
        if (AppData.currentQtJs === jsBridge) {
            AppData.currentQtJs = null
        }
        super.onDestroy()
    }
}
