/*
 * Uploads one frame image to Qiniu with the dialog's uploader and token, then asks the server to
 * check it for the current callId. syncPut blocks until the upload ends.
 */
package tech.telbebex.livechat.app.dialog

import app.chat.event.sendWebSocket
import app.nav.Md5Utils
import com.qiniu.android.storage.UploadOptions
import java.io.File
import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.VideoCallCheckRequest
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.app.AppData

/**
 * 视频审核: 把一帧截图传到七牛 (bucket/videoCheck/<md5>.jpg), 再让服务端检查
 */
class VideoCheckUploader(private val activity: VideoDialogActivity, private val file: File) {

    fun upload() {
        // The key is derived from the file's content, so the same image always gives the same key
        // under the configured bucket.
        val key = AppData.appConfig!!.bucket + "/videoCheck/" + Md5Utils.computeMd5(file) + ".jpg"
        val uploadOptions = UploadOptions(emptyMap(), null, false, null, null)
        val info = activity.uploader.syncPut(file, key, activity.viewModel.token, uploadOptions)
        // On failure the server check is skipped, and a 502 message carrying the upload info is
        // sent over the websocket.
        if (!info.isOK) {
            Timber.e("上传图片失败: %s", info.error)
            sendWebSocket(Message(502, "上传图片失败\n$info"))
            return
        }
        Timber.d("图片上传成功, src:%s", key)
        activity.viewModel.launchWithLoading(false) {
            ApiProvider.callApi.checkVideo(VideoCallCheckRequest(activity.viewModel.callId, key))
        }
    }
}
