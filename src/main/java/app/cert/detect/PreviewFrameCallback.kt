/*
 * Camera preview callback that ends the activity when its token is null or blank. Otherwise it
 * hands each frame to the worker thread. There, unless a detection is already running, the frame
 * is queued on the tracker's handler as a FrameUploadTask. A fresh upload manager is then built
 * and stored on the action manager.
 */
package app.cert.detect

import android.hardware.Camera
import app.live.action.FrameUploadTask
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import tech.telbebex.livechat.app.cert.LiveDetectionActivity

class PreviewFrameCallback(private val activity: LiveDetectionActivity) : Camera.PreviewCallback {

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val token = activity.token
        if (token.isNullOrBlank()) {
            activity.finish()
            return
        }

        // Frame work runs on the worker's handler, not on the camera callback thread.
        activity.workerThread!!.handler.post {
            val actionManager = activity.actionManager!!
            val frame = data!!
            // the token has to be present while frames are processed
            activity.token!!
            // Frames that arrive while a detection is running are dropped, not queued.
            if (actionManager.detecting) return@post

            val tracker = actionManager.tracker
            tracker.handler.post(FrameUploadTask(actionManager, frame))

            // The upload manager uses a 10-second connect timeout, a 60-second response timeout,
            // HTTPS and a fixed zone.
            val configuration = Configuration.Builder()
                .connectTimeout(10)
                .useHttps(true)
                // useConcurrentResumeUpload(true)/concurrentTaskCount(3) are dropped: the served Qiniu SDK
                // (7.5.2) lacks them.
                .responseTimeout(60)
                .zone(FixedZone.zone2)
                .build()

            // Replaced on every frame that gets this far, so the action manager always holds the
            // latest instance.
            actionManager.uploadManager = UploadManager(configuration)
        }
    }
}
