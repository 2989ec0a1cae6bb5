package app.call

import io.agora.framework.PreprocessorFaceUnity
import tech.telbebex.livechat.app.call.VideoCallActivity

/**
 * Runnable wrapper for taking a picture through the preprocessor.
 */
class SnapshotTask(val activity: VideoCallActivity) : Runnable {
    override fun run() {
        (activity.preprocessor as PreprocessorFaceUnity).takePicture()
    }
}
