/*
 * Uploads one frame synchronously with the manager's uploadManager and token, using
 * manager.detecting as a gate so that one upload at a time counts. A success reports the
 * response's key to the listener. A failure clears the gate so that a later queued frame can
 * retry; once retries run out, the error is reported and the gate stays closed.
 */
package app.live.action

import timber.log.Timber

/**
 * 在 tracker 线程上用 token 上传一帧, 结果交给 ResultListener; 上传失败时由后面的帧重试, 最多 MAX_RETRY 次
 */
internal class FrameUploadTask(
    private val manager: FaceLiveActionManager,
    private val frame: ByteArray,
) : Runnable {
    override fun run() {
        // 结果出来之后排队的帧不再上传
        if (manager.detecting) return
        val uploadManager = manager.uploadManager ?: return
        manager.detecting = true
        val info = uploadManager.syncPut(frame, null, manager.token, null)
        if (info.isOK) {
            Timber.d("活体帧上传成功: %s", info.response)
            manager.listener?.onResult(true, info.response?.optString("key"))
        } else if (manager.retryCount++ < MAX_RETRY) {
            Timber.w("活体帧上传失败, 重试: %s", info.error)
            manager.detecting = false
        } else {
            Timber.e("活体帧上传失败: %s", info.error)
            manager.listener?.onError(info.error ?: info.toString())
        }
    }

    companion object {
        const val MAX_RETRY = 3
    }
}
