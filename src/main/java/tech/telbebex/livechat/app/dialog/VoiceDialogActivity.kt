/*
 * Runs a voice-only call on the Qiniu RTC engine, with this activity registered as the engine's
 * event listener. Audio and storage permissions are requested first: the call starts from the
 * launching intent only if they are granted, and the screen closes if they are refused. Once the
 * room reports CONNECTED, a new master audio track is published. Room errors are logged, and two
 * error codes trigger a rejoin or a republish. Statistics and room-state changes are only logged,
 * and the other callbacks do nothing.
 */
package tech.telbebex.livechat.app.dialog

import android.widget.VideoView
import tech.telbebex.livechat.app.R
import app.call2.BaseCallActivity
import app.call2.CallViewModel
import app.call2.RtcEventListener
import app.ui.binding.VoiceDialogBaseBinding
import app.nav.PermissionRequestBuilder
import com.qiniu.droid.rtc.QNAudioVolumeCallback
import com.qiniu.droid.rtc.QNCustomMessage
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCSetting
import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNSourceType
import com.qiniu.droid.rtc.QNStatisticsReport
import com.qiniu.droid.rtc.QNTrackInfo
import com.qiniu.droid.rtc.model.QNAudioDevice
import logging.logRemoteStatistics
import logging.logRoomError
import logging.logRoomState
import logging.logTrackStatistics
import timber.log.Timber

class VoiceDialogActivity : BaseCallActivity<CallViewModel, VoiceDialogBaseBinding>(), RtcEventListener {

    override fun getViewModelClass(): Class<CallViewModel> {
        return CallViewModel::class.java
    }

    override fun initRtcEngine() {
        val option = QNRTCSetting()
        // Enables the low audio sample rate and passes a field-trial string for the WebRTC echo
        // canceller to the engine.
        option.setLowAudioSampleRateEnabled(true)
            .setFieldTrials("WebRTC-Aec3Enable/Enabled/")
        // createEngine may return null, and then rtcEngine stays null; the listener is attached
        // only to a created engine.
        rtcEngine = QNRTCEngine.createEngine(this, option)?.apply {
            setEventListener(this@VoiceDialogActivity)
        }
    }

    override fun initLayout() {
        imageView = binding.hangUpButton
        timerConnect = binding.timerConnect

        PermissionRequestBuilder(this).apply {
            setMessage("语音聊天需要您同意权限申请")
            setPermissions(
                listOf(
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
            )
            // The call is started only from the granted callback, so no track is created before
            // recording permission exists.
            setOnGranted { startCallFromIntent() }
            setOnCancel { finish() }
        }.askPermissions()
    }

    override fun getVideoView(): VideoView {
        return binding.waitLayoutBinding.liverVV
    }

    /**
     * Builds a new track on every call at 128 * 1000 = 128000 bps and attaches the shared volume
     * logger. It needs rtcEngine to be set already, because of the non-null assertions.
     */
    fun createAudioTrack(): QNTrackInfo {
        return rtcEngine!!.createTrackInfoBuilder()
            .setSourceType(QNSourceType.AUDIO)
            .setBitrate(128 * 1000)
            .setMaster(true)
            .create().also {
                rtcEngine!!.setAudioVolumeCallback(it, AudioVolumeListener)
            }
    }

    override fun onError(errorCode: Int, message: String?) {
        logRoomError(errorCode)

        when (errorCode) {
            // rejoin the room
            10004 -> {
                // Rejoins with the same token held by the view model.
                rtcEngine?.joinRoom(viewModel.callToken)
            }
            // publish the audio track again while the room is connected
            20500 -> {
                // Republishes only while the room is connected or reconnected. In any other state,
                // a later CONNECTED callback publishes instead.
                if (rtcEngine?.roomState == QNRoomState.CONNECTED
                    || rtcEngine?.roomState == QNRoomState.RECONNECTED) {
                    rtcEngine?.publishTracks(listOf(createAudioTrack()))
                }
            }
        }
    }

    override fun onRemoteStatisticsUpdated(reports: MutableList<QNStatisticsReport>) {
        logRemoteStatistics(reports)
    }

    override fun onRoomStateChanged(state: QNRoomState?) {
        logRoomState(state)
        // Only CONNECTED publishes; a RECONNECTED state does not publish a track here.
        if (state == QNRoomState.CONNECTED) {
            rtcEngine?.publishTracks(listOf(createAudioTrack()))
        }
    }

    override fun onStatisticsUpdated(report: QNStatisticsReport) {
        logTrackStatistics("onStatisticsUpdated", report)
    }

    override fun provideLayoutId(): Int = R.layout.activity_voice_dialog

    override fun onAudioRouteChanged(device: QNAudioDevice?) {}
    override fun onCreateForwardJobSuccess(jobId: String?) {}
    override fun onCreateMergeJobSuccess(jobId: String?) {}
    override fun onKickedOut(userId: String?) {}
    override fun onLocalPublished(tracks: MutableList<QNTrackInfo>?) {}
    override fun onMessageReceived(message: QNCustomMessage?) {}
    override fun onRemotePublished(userId: String?, tracks: MutableList<QNTrackInfo>?) {}
    override fun onRemoteUnpublished(userId: String?, tracks: MutableList<QNTrackInfo>?) {}
    override fun onRemoteUserJoined(userId: String?, userData: String?) {}
    override fun onRemoteUserLeft(userId: String?) {}
    override fun onRemoteUserMuted(userId: String?, tracks: MutableList<QNTrackInfo>?) {}
    override fun onRemoteUserReconnected(userId: String?) {}
    override fun onRemoteUserReconnecting(userId: String?) {}
    override fun onRoomLeft() {}
    override fun onSubscribed(userId: String?, tracks: MutableList<QNTrackInfo>?) {}
    override fun onSubscribedProfileChanged(userId: String?, tracks: MutableList<QNTrackInfo>?) {}

    /**
     * A single shared instance serves every audio track this activity creates.
     */
    object AudioVolumeListener : QNAudioVolumeCallback {
        override fun onVolumeChanged(info: QNTrackInfo?, volume: Double) {
            Timber.d("local audio volume: $volume")
        }
    }
}
