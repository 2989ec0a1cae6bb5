/*
 * Listens to camera capture for a VideoCallActivity. The first-frame callback does nothing. A
 * capture error is logged with the call id and both parties, then the activity's camera capture is
 * stopped.
 */
package app.call

import io.agora.capture.video.camera.VideoCapture
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.call.VideoCallActivity

class CaptureStateListener(val activity: VideoCallActivity) :
    VideoCapture.VideoCaptureStateListener {

    override fun onFirstCapturedFrame(width: Int, height: Int) {
    }

    override fun onCameraCaptureError(error: Int, msg: String) {
        ApiLogger.error("onCameraCaptureError callId: ${activity.viewModel.callId} sender: ${activity.viewModel.currentCall?.sender} receiver:${activity.viewModel.currentCall?.receiver} err:${error} msg: ${msg}")
        activity.cameraManager?.stopCapture()
    }
}
