/*
 * Passes each saved audio file, with its activity, to BaseCallActivity.uploadAudioCheck.
 */
package app.call2

import java.io.File

/**
 * 语音文件写好后上传审核 (在写文件的线程上运行)
 */
class OnFileSavedListener(private val activity: BaseCallActivity<*, *>) : (File) -> Unit {
    override fun invoke(file: File) {
        BaseCallActivity.uploadAudioCheck(activity, file)
    }
}
