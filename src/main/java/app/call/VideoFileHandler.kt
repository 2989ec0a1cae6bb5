/*
 * Callback that passes each file it receives to the activity's uploadFile.
 */
package app.call

import java.io.File
import tech.telbebex.livechat.app.call.VideoCallActivity

class VideoFileHandler(val activity: VideoCallActivity) : (File) -> Unit {
    override fun invoke(file: File) {
        activity.uploadFile(file)
    }
}
