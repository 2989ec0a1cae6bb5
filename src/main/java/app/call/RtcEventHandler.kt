/*
 * Receives RTC engine callbacks for a video call and moves the ones that change the screen onto
 * the activity's UI thread. Audio and video mute changes become toasts, and video mute changes
 * also switch the layout. The first decoded remote frame builds a new renderer bound to that
 * user's stream. Join and offline events are only logged.
 */
package app.call

import app.nav.UiUtils
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import java.lang.ref.WeakReference
import timber.log.Timber
import tech.telbebex.livechat.app.call.VideoCallActivity

class RtcEventHandler(activity: VideoCallActivity) : IRtcEngineEventHandler() {
    /**
     * Held weakly, so every callback does nothing once the activity has been collected.
     */
    private val activityRef = WeakReference(activity)

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        // Engine callbacks can arrive off the main thread, so the toast is posted to the UI
        // thread.
        activityRef.get()?.runOnUiThread(AudioMuteNotifier(muted))
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        activityRef.get()?.runOnUiThread {
            Timber.d("onFirstRemoteVideoDecoded, uid: $uid")
            // Read again inside the posted block because the activity may be gone by the time it
            // runs.
            activityRef.get()?.let { activity ->
                activity.updateChatList(ArrayList())
                // Clears any earlier renderer so the container holds only the new remote view.
                if (activity.binding.flVideoRemote.childCount >= 1) {
                    activity.binding.flVideoRemote.removeAllViews()
                }
                activity.remoteVideoView = RtcEngine.CreateRendererView(activity.baseContext)
                activity.remoteVideoView.setZOrderMediaOverlay(false)
                activity.binding.flVideoRemote.addView(activity.remoteVideoView)

                // Binds the stream of uid to the new view; hidden mode fills the view and crops
                // the overflow.
                activity.rtcEngine?.setupRemoteVideo(
                    VideoCanvas(
                        activity.remoteVideoView,
                        VideoCanvas.RENDER_MODE_HIDDEN,
                        uid
                    )
                )
                // Tags the view with the uid whose stream it renders.
                activity.remoteVideoView.tag = uid
            }
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        Timber.d("onUserJoined uid:%d", uid)
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        Timber.d("onUserOffline uid:%d reason:%d", uid, reason)
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        activityRef.get()?.runOnUiThread {
            Timber.d("onFirstRemoteVideoDecoded, uid: $uid")
            if (muted) {
                UiUtils.showToast("对方关闭了视频")
                activityRef.get()?.switchLayout(3)
            } else {
                UiUtils.showToast("对方打开了视频")
                activityRef.get()?.switchLayout(0)
            }
        }
    }
}
