/*
 * Runnable that switches on the video dialog activity's faceUnityPreprocessor by setting its
 * enabled flag each time it runs.
 */
package app.call2

import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class EnableFaceUnityRunnable(
    private val activity: VideoDialogActivity
) : Runnable {

    /**
     * Throws NullPointerException while faceUnityPreprocessor is null.
     */
    override fun run() {
        activity.faceUnityPreprocessor!!.enabled = true
    }
}
