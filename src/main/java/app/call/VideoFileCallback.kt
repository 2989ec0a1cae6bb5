/*
 * Passes each File it is invoked with, together with the held activity, to
 * VideoCallActivity.uploadFile.
 */
package app.call

import java.io.File
import tech.telbebex.livechat.app.call.VideoCallActivity

class VideoFileCallback(private val activity: VideoCallActivity) : Function1<File, Unit> {

    override fun invoke(itemFile: File) {
        VideoCallActivity.uploadFile(activity, itemFile)
    }
}
