/*
 * Uploads a snapshot file with the session token, then asks the view model to check the stored
 * image. If the upload fails, it logs the error, reports it over the web socket, and stops.
 */
package app.call

import app.chat.event.sendWebSocket
import app.nav.Md5Utils
import com.qiniu.android.storage.UploadOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.call.VideoCallActivity

class UploadImageCoroutine(
    val activity: VideoCallActivity,
    val file: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The key is bucket + "/videoCheck/" + MD5 of the file + ".jpg", so identical files get
        // the same key.
        val key =
            AppData.appConfig!!.bucket + "/videoCheck/" + Md5Utils.computeMd5(file) + ".jpg"
        // syncPut blocks until the upload finishes and returns its result.
        val putRet = activity.uploadManager!!.syncPut(
            file,
            key,
            activity.viewModel.sessionToken,
            UploadOptions(emptyMap(), null, false, null, null)
        )

        if (!putRet.isOK) {
            Timber.e("上传图片失败: %s", putRet.error)
            sendWebSocket(Message(502, "鉴黄: 上传图片失败\n$putRet"))
            return
        }

        Timber.d("视频鉴黄, pic:%s", key)
        activity.viewModel.checkVideo(key)
    }
}
