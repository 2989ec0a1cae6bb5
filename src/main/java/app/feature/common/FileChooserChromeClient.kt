/*
 * Sends WebView file-input requests to the activity's image picker.
 */
package app.feature.common

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import tech.telbebex.livechat.app.common.WebViewActivity

class FileChooserChromeClient(private val webViewActivity: WebViewActivity) : WebChromeClient() {
  override fun onShowFileChooser(
    webView: WebView?,
    filePathCallback: ValueCallback<Array<Uri>>?,
    fileChooserParams: FileChooserParams
  ): Boolean {

    val acceptTypes = fileChooserParams.acceptTypes
    // 多选模式最多选 9 个
    val maxSelected = if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) 9 else 1
    // Only the first accepted MIME type is passed on, lowercased, or an empty string when the list
    // is null.
    webViewActivity.startSelectImage(filePathCallback = filePathCallback!!, maxSelected = maxSelected, mime = acceptTypes?.get(0).orEmpty().lowercase())
    // Returning true tells the WebView the chooser is handled and filePathCallback will be
    // answered later.
    return true
  }
}
