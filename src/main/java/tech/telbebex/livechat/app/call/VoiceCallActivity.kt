/*
 * Shows the voice-call screen on top of CallActivity and CallViewModel. setupViews assigns the
 * mute button and connection timer to the base-class fields, then asks for microphone and storage
 * permissions. The incoming call is handled only after they are granted, and cancelling closes the
 * screen. The video view that the base class asks for is the preview on the waiting page.
 */
package tech.telbebex.livechat.app.call

import android.Manifest
import android.widget.VideoView
import app.call.CallActivity
import app.call.CallViewModel
import app.ui.binding.VoiceCallBaseBinding
import app.nav.PermissionRequestBuilder
import tech.telbebex.livechat.app.R

class VoiceCallActivity : CallActivity<CallViewModel, VoiceCallBaseBinding>() {

    override fun provideLayoutId(): Int = R.layout.activity_voice_call

    override fun setupViews() {
        imageView = binding.muteButton
        timerConnect = binding.timerConnect

        PermissionRequestBuilder(this).apply {
            setMessage("语音聊天需要您同意权限申请")
            setPermissions(listOf(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            setOnGranted {
                handleIntentCall()
            }
            setOnCancel {
                finish()
            }
        }.askPermissions()
    }

    override fun getViewModelClass(): Class<CallViewModel>? = CallViewModel::class.java

    override fun getVideoView(): VideoView = binding.waitPage.vvVideoPreview

}
