package app.call2

import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class EnableFaceUnityRunnable(
    private val activity: VideoDialogActivity
) : Runnable {

    /**
     * Throws ClassCastException unless faceUnityPreprocessor is a FileCallbackHolder.
     */
    override fun run() {
        (activity.faceUnityPreprocessor as FileCallbackHolder).enabled = true
    }
}
