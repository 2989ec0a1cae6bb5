package app.feature.common

import android.net.Uri
import android.webkit.ValueCallback
import j.q.a.a
import t.a.a.g_2
import tech.telbebex.livechat.app.common.WebViewActivity

class ImageCompressCallback<T>(private val valueCallback: ValueCallback<Array<Uri?>>, private val activity: WebViewActivity) : a<String> {
  override fun a(path: String) {
    // Replies with exactly one Uri, for the file produced from the chosen path.
    val file = g_2.a(activity).a(path)
    valueCallback.onReceiveValue(arrayOf(Uri.fromFile(file)))
  }
}
