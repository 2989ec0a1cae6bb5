/*
 * Compresses a picked image with Luban and hands the result to the WebView file callback as a
 * single file Uri.
 */
package app.feature.common

import android.net.Uri
import android.webkit.ValueCallback
import com.yanzhenjie.album.Action
import top.zibin.luban.Luban
import tech.telbebex.livechat.app.common.WebViewActivity

class ImageCompressCallback(private val valueCallback: ValueCallback<Array<Uri?>>, private val activity: WebViewActivity) : Action<String> {
  override fun onAction(path: String) {
    // get() compresses synchronously on the calling thread and returns the output file.
    val file = Luban.with(activity).get(path)
    valueCallback.onReceiveValue(arrayOf(Uri.fromFile(file)))
  }
}
