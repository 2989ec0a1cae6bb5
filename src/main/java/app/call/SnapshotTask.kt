/*
 * Runnable that asks the activity's preprocessor to take a picture.
 */
package app.call

import tech.telbebex.livechat.app.call.VideoCallActivity

class SnapshotTask(val activity: VideoCallActivity) : Runnable {
    override fun run() {
        activity.preprocessor!!.takePicture()
    }
}
