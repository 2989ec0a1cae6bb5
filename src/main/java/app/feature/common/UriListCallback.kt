package app.feature.common

import timber.log.Timber

import android.net.Uri
import android.webkit.ValueCallback
import java.util.ArrayList
import tech.telbebex.livechat.app.common.WebViewActivity

/**
 * Each selected item's a is turned into a file Uri and handed to the ValueCallback.
 */
class UriListCallback<T>(private val activity: WebViewActivity, private val callback: ValueCallback<Array<Uri>>)
    : j.q.a.a<T> {

    override fun a(result: T) {
        val timages = result as ArrayList<j.q.a.c>
        val uris = timages.map {
            Timber.d("uris: %s", it.a)
            val fileUriProvider = t.a.a.g_2.a(activity)
            val file = fileUriProvider.a(it.a)
            Uri.fromFile(file)
        }
        Timber.d("uris: %s", uris)
        // When nothing maps, the callback is left uninvoked.
        if (!uris.isEmpty()) {
            callback.onReceiveValue(uris.toTypedArray())
        }
    }
}
