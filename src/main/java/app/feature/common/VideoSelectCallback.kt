/*
 * Checks the length of each picked video and returns their file Uris to the WebView callback.
 */
package app.feature.common

import android.media.MediaPlayer
import android.net.Uri
import android.webkit.ValueCallback
import app.nav.UiUtils
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.AlbumFile
import java.io.File
import timber.log.Timber

class VideoSelectCallback(private val callback: ValueCallback<Array<Uri?>>) : Action<ArrayList<AlbumFile>> {
  override fun onAction(list: ArrayList<AlbumFile>) {
    val uris = list.map { f ->
      val player = MediaPlayer()
      player.setDataSource(f.path)
      player.prepare()
      val duration = player.duration
      player.release()
      // This return leaves onAction(), so one video over 10000 ms rejects the whole selection with an
      // empty array.
      if (duration > 10000) {
        UiUtils.showToast("请上传小于10秒的视频")
        callback.onReceiveValue(arrayOf())
        return
      }
      Uri.fromFile(File(f.path))
    }
    Timber.d("uris: %s", uris)
    // When nothing was picked, no onReceiveValue call is made here.
    if (uris.isNotEmpty()) {
      callback.onReceiveValue(uris.toTypedArray())
    }
  }
}
