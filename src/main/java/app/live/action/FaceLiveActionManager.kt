/*
 * Holds the state of one face liveness action session: upload manager and token, current action
 * name and state, frame buffers, status flags, retry count and a result listener. Each instance
 * creates its own WorkerThread named "we-live-action"; the companion keeps a settable shared
 * instance.
 */
package app.live.action

import app.core.worker.WorkerThread
import com.qiniu.android.storage.UploadManager

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

internal class FaceLiveActionManager {
    private val tag = FaceLiveActionManager::class.java.simpleName
    private val enabled = true;

    private var frameBuffer: ByteArray? = null

    var uploadManager: UploadManager? = null

    /**
     * 上传凭证, 活体认证页面从 JsBridge2.liveDetection 得到
     */
    var token: String? = null

    var actionName: String? = null
    var actionState: Int = -1

    private val started = AtomicBoolean(false)

    var liveMode = 2

    private var threshold:Float=0f

    //帧列表
    private val frameBufferList = LinkedList<ByteArray>()

    var detecting = false

    var paused = false
    var tracker: WorkerThread


    var retryCount = 0

    interface ResultListener {
        fun onResult(success: Boolean, frameRaw: String?)
        fun onError(error: String)
    }

    var listener: ResultListener? = null

    companion object {
        /**
         * Nothing here assigns it; it stays null until a caller sets it.
         */
        var instance: FaceLiveActionManager? = null

    }

    init {
        tracker = WorkerThread("we-live-action")
    }



}
