/*
 * Receives the album picker's selection and passes each selected path through Luban. It forwards
 * the resulting file Uris to the WebView's ValueCallback.
 */
package app.feature.common

import timber.log.Timber

import android.net.Uri
import android.webkit.ValueCallback
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.AlbumFile
import java.util.ArrayList
import top.zibin.luban.Luban
import tech.telbebex.livechat.app.common.WebViewActivity

/**
 * Each selected item's path is turned into a file Uri and handed to the ValueCallback.
 */
class UriListCallback(private val activity: WebViewActivity, private val callback: ValueCallback<Array<Uri>>)
    : Action<ArrayList<AlbumFile>> {

    override fun onAction(result: ArrayList<AlbumFile>) {
        val uris = result.map {
            Timber.d("uris: %s", it.path)
            // The Uri is built from the File that Luban returns, not from the original path.
            val file = Luban.with(activity).get(it.path)
            Uri.fromFile(file)
        }
        Timber.d("uris: %s", uris)
        // An empty selection never invokes the callback.
        if (!uris.isEmpty()) {
            callback.onReceiveValue(uris.toTypedArray())
        }
    }
}
