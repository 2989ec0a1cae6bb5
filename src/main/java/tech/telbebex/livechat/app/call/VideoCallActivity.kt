/*
 * Video call screen built on CallActivity. setupViews wires the chat list and the gift dialog, and
 * starts a camera and microphone permission request whose grant calls handleIntentCall. startCall
 * adds the local renderer view and starts camera capture through a preprocessor. It may also
 * create a beauty renderer and a periodic snapshot task. Snapshots come back through
 * VideoFileCallback and are uploaded by uploadFile once the view model holds a session token, and
 * releaseResources stops the snapshot executor and capture before the base release.
 */
package tech.telbebex.livechat.app.call

import android.Manifest
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.base.ViewModelFactory
import app.call.CallActivity
import app.call.CallViewModel
import app.call.CaptureStateListener
import app.call.GiftSendHandler
import app.call.MessageListAdapter
import app.call.RtcEventHandler
import app.call.SnapshotTask
import app.call.UploadImageCoroutine
import app.call.VideoFileCallback
import app.gift.GiftDialog
import app.nav.GiftResultHelper
import app.nav.KeyboardUtils
import app.nav.PermissionRequestBuilder
import app.social.GiftViewModel
import app.ui.binding.CallActivityBinding
import com.faceunity.FURenderer
import com.faceunity.utils.CameraUtils
import io.agora.capture.video.camera.CameraVideoManager
import io.agora.framework.PreprocessorFaceUnity
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.chat.GiftRecordMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.other.BeautyUtils
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest
import tech.telbebex.livechat.app.app.AppData

/**
 * 视频通话 (声网): 本地/远端画面, 聊天, 礼物; 通话流程在 CallActivity
 */
class VideoCallActivity : CallActivity<CallViewModel, CallActivityBinding>() {
    /** 0: 远端大 本地小；1: 远端小 本地大；2: 仅远端；3: 仅本地 */
    @JvmField
    var layoutMode = 0
    /** 当前摄像头: 1 前置, 0 后置 */
    @JvmField
    var cameraIndex = 1
    /**
     * Created at most once in startCall, while it is still null; doBeauty applies the settings to
     * it.
     */
    @JvmField
    var furenderer: FURenderer? = null
    @JvmField
    var cameraManager: CameraVideoManager? = null
    var preprocessor: PreprocessorFaceUnity? = null
    /**
     * Set only on the liverId side when snapshots are scheduled, and shut down in
     * releaseResources.
     */
    private var snapshotService: ScheduledExecutorService? = null
    lateinit var giftViewModel: GiftViewModel
    var giftDialog: GiftDialog? = null
    lateinit var remoteVideoView: SurfaceView
    private var localVideoView: SurfaceView? = null
    /**
     * Backing list of the chat adapter; updateChatList rebuilds it in place so the adapter keeps
     * the same list object.
     */
    private val chatMessages = ArrayList<String>()
    private lateinit var chatAdapter: MessageListAdapter

    override fun provideLayoutId() = R.layout.activity_video_call

    override fun getViewModelClass() = CallViewModel::class.java

    override fun getVideoView(): VideoView = binding.layoutCallWait.vvVideoPreview

    override fun setupViews() {
        imageView = binding.ivHangUp
        timerConnect = binding.chronoDuration
        chatAdapter = MessageListAdapter(chatMessages)
        binding.lvMessages.adapter = chatAdapter
        // Each emission replaces the whole chat list.
        viewModel.messages.observe(this) { updateChatList(it) }

        giftViewModel = ViewModelProvider(this, ViewModelFactory).get(GiftViewModel::class.java)
        giftViewModel.resultEvent.observe(this, Observer { response ->
            when (response.protocol) {
                // Protocol 1 carries the gift list: a new dialog is built and shown each time, and
                // GiftSendHandler receives the selected gift.
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    giftDialog = GiftDialog(this, response.data as List<Gift>).apply {
                        onGiftSelected = GiftSendHandler(this@VideoCallActivity)
                        show()
                    }
                }
                // Protocol 2 carries the send result, which GiftResultHelper shows; other
                // protocols are ignored.
                2 -> {
                    @Suppress("UNCHECKED_CAST")
                    GiftResultHelper.showGiftResult(this, response.data as Response<SendGiftRequest>)
                }
            }
        })

        PermissionRequestBuilder(this).apply {
            setMessage("视频聊天需要您同意权限申请")
            setPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            // The call starts only after both permissions are granted; cancelling closes the
            // screen.
            setOnGranted { handleIntentCall() }
            setOnCancel { finish() }
        }.askPermissions()
    }

    override fun createRtcEventHandler(): IRtcEngineEventHandler = RtcEventHandler(this)

    override fun startCall() {
        super.startCall()
        // If rtcEngine is still null after super.startCall, none of the view, capture, beauty or
        // snapshot setup below runs.
        val engine = rtcEngine ?: return
        val local = RtcEngine.CreateRendererView(baseContext)
        // The local view draws above the remote surface, so it stays visible as the small overlay
        // in layout mode 0.
        local.setZOrderMediaOverlay(true)
        // Clears earlier renderer views so that a repeated startCall does not stack them.
        binding.flVideoLocal.removeAllViews()
        binding.flVideoLocal.addView(local)
        // Hidden render mode fills the view and crops the frame to fit.
        engine.setupLocalVideo(VideoCanvas(local, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        localVideoView = local
        // Applies mode 0 (remote large, local small) together with the matching Z-order.
        switchLayout(0)

        // 采集模块: 摄像头画面经预处理 (FaceUnity 美颜, 审核截图)
        preprocessor = PreprocessorFaceUnity(this).apply { setPictureCallback(VideoFileCallback(this@VideoCallActivity)) }
        // Capture starts right away, and camera state changes go to CaptureStateListener.
        cameraManager = CameraVideoManager(this, preprocessor).apply {
            setCameraStateListener(CaptureStateListener(this@VideoCallActivity))
            startCapture()
        }
        // FaceUnity 美颜
        if (viewModel.currentCall!!.beautify == 2 && furenderer == null) {
            // Set up for the front camera and its orientation, whatever cameraIndex holds.
            furenderer = FURenderer.Builder(this)
                .inputTextureType(0)
                .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .inputImageOrientation(CameraUtils.getCameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT))
                .build()
            furenderer?.onSurfaceCreated()
            if (AppData.beautySetting != null) {
                doBeauty()
            }
        }

        // 主播画面审核
        val call = viewModel.currentCall!!
        // Snapshots are scheduled only when the current user is the call's liverId and the
        // interval is positive. The first runs after 1 second, then every verifyInterval seconds
        // on one background thread.
        if (call.liverId == viewModel.currentUser().id && call.verifyInterval > 0L) {
            Timber.d("审核截图间隔, verifyInterval:%d", call.verifyInterval)
            snapshotService = Executors.newSingleThreadScheduledExecutor().apply {
                scheduleAtFixedRate(SnapshotTask(this@VideoCallActivity), 1L, call.verifyInterval, TimeUnit.SECONDS)
            }
        }
    }

    override fun releaseResources() {
        // shutdownNow cancels future snapshots and tries to interrupt a running one before capture
        // stops.
        snapshotService?.shutdownNow()
        snapshotService = null
        cameraManager?.stopCapture()
        super.releaseResources()
    }

    /**
     * 上传截图做视频审核
     */
    fun uploadFile(file: File) {
        // Without the session token the file is skipped, not queued.
        if (viewModel.sessionToken == null) {
            Timber.d("七牛云上传token未就绪")
            return
        }
        // Runs on the IO dispatcher with the lifecycle scope's job, so the upload is cancelled
        // along with the activity's lifecycle.
        CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch { UploadImageCoroutine(this@VideoCallActivity, file)(this) }
    }

    companion object {
        /**
         * Static entry point for Java callers that hold an activity reference.
         */
        @JvmStatic
        fun uploadFile(activity: VideoCallActivity, file: File) {
            activity.uploadFile(file)
        }
    }

    /**
     * 切换画面布局, 见 layoutMode
     */
    fun switchLayout(mode: Int) {
        layoutMode = mode
        val big = binding.flVideoRemote.layoutParams
        val small = binding.flVideoLocal.layoutParams
        // The remote frame is large in modes 0 and 2; mode 3 hides the remote frame and mode 2
        // hides the local one.
        val remoteBig = mode == 0 || mode == 2
        binding.flVideoRemote.visibility = if (mode == 3) View.GONE else View.VISIBLE
        binding.flVideoLocal.visibility = if (mode == 2) View.GONE else View.VISIBLE
        // Params are swapped only when the remote frame's current width disagrees with the wanted
        // size. E.g. going from mode 0 to 1, the remote frame is MATCH_PARENT but should be small,
        // so the two frames trade params; from 0 to 2 nothing is swapped.
        if (remoteBig != (big.width == ViewGroup.LayoutParams.MATCH_PARENT)) {
            binding.flVideoRemote.layoutParams = small
            binding.flVideoLocal.layoutParams = big
        }
        // The local view overlays only while it is the small one; when it is big it draws beneath
        // the remote view.
        localVideoView?.setZOrderMediaOverlay(remoteBig)
    }

    /**
     * 点击画面后结束输入状态, 刷新按钮
     */
    fun refreshButtons() {
        // Rebinding the view model refreshes the button states driven by the binding.
        binding.setCall(viewModel)
    }

    fun resetInputBar() {
        binding.llBtn.visibility = View.VISIBLE
        binding.viewInput.visibility = View.GONE
        KeyboardUtils.hideKeyboard(binding.etChat)
    }

    fun doBeauty() {
        // beautySetting is asserted non-null; startCall calls this only after checking it.
        furenderer?.let { BeautyUtils.toRender(AppData.beautySetting!!, it) }
    }

    fun sendChatMessage() {
        val text = binding.etChat.text.toString()
        // Blank text is dropped and the input bar stays open.
        if (text.isBlank()) {
            return
        }
        // Protocol 1 marks a text message, matching the text case in updateChatList.
        viewModel.sendMessage(Message<Any>(1, text))
        binding.etChat.setText("")
        resetInputBar()
    }

    /**
     * 聊天区: 文字 (1) 和礼物 (7) 消息
     */
    fun updateChatList(list: List<Message<Any>>) {
        chatMessages.clear()
        list.forEach {
            // Own messages use the current user's nickname and others use the chat partner's; a
            // missing user gives null in the line.
            val nickname = if (it.senderId == it.currentUser?.id) it.currentUser?.nickname else it.chatUser?.nickname
            // Messages with protocols other than 1 and 7 are left out of the chat area.
            when (it.protocol) {
                1 -> chatMessages.add("$nickname: ${it.body}")
                7 -> {
                    val gift = it.body as GiftRecordMessage
                    chatMessages.add("$nickname: 赠送礼物\"${gift.name}\"x${gift.count}")
                }
            }
        }
        chatAdapter.notifyDataSetChanged()
    }
}
