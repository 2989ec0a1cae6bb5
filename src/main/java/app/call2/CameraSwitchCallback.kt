/*
 * Receives the result of a camera switch and only logs it: whether the front camera is now active,
 * or the error message, which may be null.
 */
package app.call2

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback
import timber.log.Timber

/**
 * 切换摄像头的结果只记录日志
 */
class CameraSwitchCallback : QNCameraSwitchResultCallback {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        Timber.d("切换摄像头完成, 前置:%b", isFrontCamera)
    }

    override fun onCameraSwitchError(errorMessage: String?) {
        Timber.e("切换摄像头失败: %s", errorMessage)
    }
}
