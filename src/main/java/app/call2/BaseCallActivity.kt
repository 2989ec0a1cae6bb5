/*
 * Runs the shared lifecycle of a voice or video call screen, from an invitation that arrives
 * through AppData.startExtra, the callJson intent extra or onNewIntent up to teardown. init wires
 * the view model's callStatus LiveData to one dispatcher: ringing starts the ringtone, vibration
 * and a 60 s timeout, connecting runs startCall, and the end, cancel and reject states go through
 * releaseResources. startCall starts a 5 s keep-alive Timer, the RTC engine from the subclass's
 * initRtcEngine, an AudioUploader and a headset receiver. releaseResources stops all of these and
 * nulls the fields, so it may run more than once. init must run first, because it creates uploader
 * and the RTC environment that later steps use.
 */
package app.call2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.app.NotificationManagerCompat
import androidx.databinding.ViewDataBinding
import app.base.BaseActivity
import app.call.CallTimeoutTimer
import app.call.RingtoneLoopListener
import app.call.VideoScaleListener
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.VoiceCallCheckRequest
import tech.telbebex.livechat.app.api.user.GetBaseRequest
import app.call.BuyVipDialog
import app.chat.event.sendWebSocket
import app.nav.JsonUtils
import app.nav.Md5Utils
import app.nav.soundEnabled
import app.nav.vibrateEnabled
import app.nav.isNullOrEmpty
import app.nav.UiUtils
import app.ui.dialog.DialogBuilder
import com.faceunity.FURenderer
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.droid.rtc.QNLogLevel
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCEnv
import java.io.File
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.chat.CallRecordMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

/**
 * 通话页面基类
 * 抽取视频通话和语音通话的公共逻辑
 */
abstract class BaseCallActivity<M : CallViewModel, B : ViewDataBinding> : BaseActivity<M, B>() {

    /**
     * Ring timeout for the ringing phase. It is replaced on each ringing phase and cancelled and
     * nulled by startCall and releaseResources.
     */
    var countdownTimer: CountDownTimer? = null
    /**
     * Call-duration clock. It must be assigned before a call connects, because startCall resets
     * and starts it, and reading it unassigned throws.
     */
    lateinit var timerConnect: Chronometer
    /**
     * Registered by startCall and unregistered as the last step of releaseResources. There, a
     * throw (for example, when it was never registered or was already unregistered) is caught
     * after every other cleanup step has run.
     */
    var headsetReceiver: HeadsetPlugReceiver? = null
    
    /**
     * Counts end requests. startCall resets it to 0, and once it is above 0, confirmEndCall offers
     * a forced local end instead of sending another request.
     */
    var endAttempts = 0
    /**
     * Ringtone player, stopped, released and nulled by stopRingtone.
     */
    var player: MediaPlayer? = null
    var vibrator: Vibrator? = null
    var imageView: ImageView? = null
    /**
     * The Timer and task together drive the keep-alive. stopTimers cancels both, and a cancelled
     * Timer cannot be scheduled again, so startCall always creates a new one.
     */
    var timer: Timer? = null
    var keepAliveTask: TimerTask? = null
    /**
     * Set by cancelCall so that the status-4 branch skips its "other side cancelled" toast for a
     * cancel made locally. A new ringing phase clears it.
     */
    var callCanceled = false
    var buyVipDialog: BuyVipDialog? = null

    /**
     * Created in startCall. releaseResources calls flushIfIdle on it and then drops it.
     */
    var audioSink: AudioUploader? = null
    var callFlags: Int = 0
    
    /**
     * Created in init and used by uploadAudioCheck, which therefore needs init to have run.
     */
    lateinit var uploader: UploadManager
    @JvmField
    var rtcEngine: QNRTCEngine? = null

    /**
     * Static helpers that take the activity explicitly. They are callable from Java and from
     * non-UI threads such as the keep-alive Timer.
     */
    companion object {
        @JvmStatic
        fun sendKeepAlive(activity: BaseCallActivity<*, *>) {
            try {
                if (activity.viewModel.call == null) {
                    ApiLogger.info("没在通话中")
                    return
                }
                if (activity.viewModel.callState != 2) {
                    ApiLogger.info("通话状态不对 callId:" + activity.viewModel.callId + " state:" + activity.viewModel.callState)
                    return
                }
                activity.viewModel.launchWithLoading(false) { activity.viewModel.keepAliveCoroutine() }
                ApiLogger.info("通话保活 callId:" + activity.viewModel.callId)
            } catch (e: Throwable) {
                Timber.e(e, "发送 keepAlive 失败")
            }

        }

        @JvmStatic
        fun uploadAudioCheck(activity: BaseCallActivity<*, *>, audioFile: File) {
            if (activity.viewModel.token == null) {
                Timber.d("七牛云上传token未就绪")
                return
            }
            val bucketPath = AppData.appConfig!!.bucket + "/audioCheck/"
            val md5 = Md5Utils.computeMd5(audioFile)
            val key = bucketPath + md5 + ".wav"
            val uploadOptions = UploadOptions(emptyMap(), null, false, null, null)
            val info = activity.uploader.syncPut(audioFile, key, activity.viewModel.token, uploadOptions)
            // On failure, a type-502 message carrying the upload info goes out over the WebSocket,
            // and checkVoice is not called.
            if (!info.isOK) {
                Timber.e("上传语音失败: %s", info.error)
                sendWebSocket(Message(502, "上传语音失败\n$info"))
                return
            }
            Timber.d("语音上传成功, src:%s", key)
            // checkVoice receives the current callId and the uploaded key.
            activity.viewModel.launchWithLoading(false) {
                ApiProvider.callApi.checkVoice(VoiceCallCheckRequest(activity.viewModel.callId, key))
            }
        }
    }

    abstract fun initRtcEngine()

    abstract fun getVideoView(): VideoView

    /**
     * Order matters here. A pending startExtra is handled first, and an already cancelled call
     * returns before the uploader, window flags or observers exist. initLayout runs before the
     * observers so that binding and the views exist when states arrive.
     */
    override fun init() {
        Timber.d("创建呼叫, DialogActivity:%s", this)
        // startExtra is consumed (nulled) at once, so it is handled only once even if init runs
        // again.
        if (AppData.startExtra != null && AppData.startExtra!!.type == 1) {
            val passedCall = JsonUtils.fromJsonString(AppData.startExtra!!.json, Call::class.java)
            AppData.startExtra = null
            if (passedCall.canceled) {
                UiUtils.showToast("对方取消了通话邀请")
                finish()
                return
            }
        }
        // 10 s connect and 60 s response timeouts in a fixed zone.
        val config = Configuration.Builder()
            .connectTimeout(10)
            .useHttps(true)
            // useConcurrentResumeUpload(true)/concurrentTaskCount(3) are dropped: the served Qiniu SDK
            // (7.5.2) lacks them.
            .responseTimeout(60)
            .zone(FixedZone.zone2)
            .build()
        uploader = UploadManager(config)
        // Keeps the screen on during the call. FLAG_SECURE blocks screenshots and screen recording
        // of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        initLayout()
        QNRTCEnv.setLogLevel(QNLogLevel.INFO)
        // The RTC environment must be initialised here, before startCall lets the subclass create
        // an engine.
        QNRTCEnv.init(this)
        viewModel.resultEvent.observe(
            this
        ) { response-> handleResponse(response) }
        // Each call-state value drives one branch. States 4 and 5 finish the screen, while state 3
        // releases resources but leaves the screen open.
        viewModel.callStatus.observe(
            this
        ) { newState->
            when (newState) {
                // 对方取消邀请
                4 -> {
                    // Skipped when the cancel came from this side through cancelCall.
                    if (!callCanceled) {
                        if (viewModel.callType == 1) {
                            finish()
                            releaseResources()
                            UiUtils.showToast("对方取消了视频邀请", 0)
                        } else {
                            finish()
                            releaseResources()
                            UiUtils.showToast("对方取消了语音邀请", 0)
                        }
                    }
                }
                // 对方拒绝邀请
                5 -> {
                    if (viewModel.callType == 1) {
                        finish()
                        releaseResources()
                        UiUtils.showToast("对方拒绝了视频邀请", 0)
                    } else {
                        finish()
                        releaseResources()
                        UiUtils.showToast("对方拒绝了语音邀请", 0)
                    }
                }
                // 等待接听：响铃、振动、超时计时
                1 -> {
                    binding.setVariable(2, viewModel)
                    // When the call's fua differs from the stored config value, the renderer data
                    // is rebuilt from fub and the new fua is stored. A later call with the same
                    // fua skips the rebuild.
                    if (viewModel.call!!.fua != AppData.appConfig!!.fua) {
                        FURenderer.destroyLibData()
                        FURenderer.initFURenderer(this, viewModel.call!!.fub)
                        AppData.appConfig!!.fua = viewModel.call!!.fua
                    }
                    if (AppData.notifyId > 0) {
                        ApiLogger.info("取消通知 notifyId:" + AppData.notifyId)
                        NotificationManagerCompat.from(this).cancel(AppData.notifyId)
                    }
                    callCanceled = false
                    // A ringtone of an earlier ringing phase is stopped and released first.
                    stopRingtone()
                    // Any ringtone started here is stopped again by setupVideoLoop when the call
                    // has a video URL.
                    if (soundEnabled) {
                        player = MediaPlayer.create(this, tech.telbebex.livechat.app.R.raw.arg)
                        player?.setOnCompletionListener(ReplayOnCompletionListener(this))
                        player?.start()
                    }
                    // Vibration is used only for incoming calls. The pattern waits 1000 ms,
                    // vibrates 1000 ms, waits 2000 ms and vibrates 50 ms; repeat index 0 loops
                    // this 4050 ms cycle until stopVibration runs.
                    if (viewModel.incoming && vibrateEnabled) {
                        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        val vibrationPattern = longArrayOf(1000, 1000, 2000, 50)
                        vibrator?.vibrate(vibrationPattern, 0)
                    }
                    // Tick interval equals the total, so this acts as a single 60 s ring timeout.
                    // startCall and releaseResources cancel it, and so does a later ringing phase.
                    countdownTimer?.cancel()
                    countdownTimer = CallTimeoutTimer(this, 60000L, 60000L)
                    countdownTimer!!.start()
                    val videoUrl = viewModel.videoUrl
                    if (!videoUrl.isNullOrBlank()) {
                        setupVideoLoop()
                    }
                }
                // 接通
                2 -> {
                    // Connected: startCall stops the ringing and sets up the media path.
                    binding.setVariable(2, viewModel)
                    startCall()
                }
                // 通话结束
                3 -> {
                    // Ended: resources are released, but the screen is not finished here.
                    binding.setVariable(2, viewModel)
                    releaseResources()
                    ApiLogger.info("通话结束 callId:" + viewModel.callId)
                }
                else -> {
                    Timber.e("未知状态, callId:%s state:%d", viewModel.callId, newState)
                    ApiLogger.info("未知状态, callId:" + viewModel.callId + " state:" + newState)
                }
            }
        }
        // Balance updates only rebind the view model, so bound views pick up the new value.
        viewModel.balanceLiveData.observe(
            this
        ) {
            binding.setVariable(2, viewModel)
        }
        binding.setVariable(6, this)
        binding.setVariable(1, this)
    }

    abstract fun initLayout()

    /**
     * callCanceled is set before setCallState(4) so the status-4 branch does not show the
     * remote-cancel toast. sendCancelRecord reads viewModel.call with !!, so a call must be bound.
     */
    fun cancelCall() {
        ApiLogger.info("取消通话 callId:" + viewModel.callId)
        callCanceled = true
        viewModel.setCallState(4)
        sendCancelRecord()
        releaseResources()
        finish()
    }


    /**
     * Every step sits in one try block, so a throw in an earlier step skips the steps after it.
     * Each resource is nulled after stopping, so repeated calls do nothing more.
     */
    open fun releaseResources() {
        Timber.d("clear activity: %s", this)
        try {
            if (audioSink != null) {
                audioSink?.flushIfIdle()
            }
            audioSink = null
            if (rtcEngine != null) {
                rtcEngine?.leaveRoom()
                Timber.d("销毁 mRtcEngine: %s", rtcEngine)
                rtcEngine?.destroy()
                rtcEngine = null
            }
            stopRingtone()
            stopVibration()
            if (countdownTimer != null) countdownTimer!!.cancel()
            countdownTimer = null
            stopTimers()
            if (buyVipDialog != null) buyVipDialog!!.dismiss()
            buyVipDialog = null
            unregisterReceiver(headsetReceiver)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Finishes first, then releases and shows the message. A null message is passed on as is.
     */
    fun finishWithMessage(message: String?) {
        finish()
        releaseResources()
        UiUtils.showToast(message, Toast.LENGTH_SHORT)
    }

    /**
     * Ringing always stops first. With a previous end request outstanding (endAttempts > 0), a
     * second dialog offers a forced end that releases locally and finishes without any server
     * message. Otherwise the user is asked when showConfirm is true, or endCallByUser runs
     * directly when it is false.
     */
    fun confirmEndCall(showConfirm: Boolean) {
        stopRingtone()
        stopVibration()
        if (endAttempts > 0) {
            val hangupDialog = DialogBuilder(this)
            hangupDialog.setTitle("结束通话")
            hangupDialog.setMessage("强制结束通话?")
            hangupDialog.setPositiveButton("结束") {
                ApiLogger.info("强制结束通话 callId:" + viewModel.callId)
                endAttempts++
                releaseResources()
                finish()
            }
            hangupDialog.setCancelButton { }
            hangupDialog.show()
        } else if (showConfirm) {
            val hangupDialog = DialogBuilder(this)
            hangupDialog.setTitle("结束通话")
            hangupDialog.setMessage("你是否要结束通话?")
            hangupDialog.setPositiveButton("结束") {
                endAttempts++
                endCallByUser()
            }
            hangupDialog.setCancelButton { }
            hangupDialog.show()
        } else {
            endAttempts++
            endCallByUser()
        }
    }

    /**
     * Validates the callJson extra before any call state exists. A disabled user only sees a
     * dialog, and an empty extra or a self-call finishes the screen. If the current user is the
     * receiver, the call is handled as incoming. Otherwise the receiver's base profile is fetched
     * and posted as protocol 5, which handleResponse picks up.
     */
    fun startCallFromIntent() {
        if (AppData.currentUser!!.funDisabled) {
            val dialog = DialogBuilder(this)
            dialog.setTitle("功能限制")
            dialog.setMessage("您暂时无法使用此功能")
            dialog.setPositiveButton("我知道了") { finish() }
            dialog.show()
            return
        }
        val callJson = intent.getStringExtra("callJson")
        Timber.d("canshu %s", callJson)
        if (isNullOrEmpty(callJson)) {
            finish()
            releaseResources()
            UiUtils.showToast("通话失败", Toast.LENGTH_SHORT)
        } else {
            val call = JsonUtils.fromJsonString(callJson!!, Call::class.java)
            if (call.receiverId == call.senderId) {
                finish()
                releaseResources()
                UiUtils.showToast("无法呼叫自己", Toast.LENGTH_SHORT)
                return
            }
            Timber.d("canshu %s  %s  %s", call.receiverId, AppData.currentUser?.id, call.senderId)
            if (call.receiverId == AppData.currentUser?.id) {
                handleIncomingCall(callJson!!)
            } else {
                ApiLogger.info("发出通话邀请 receiverId:" + call.receiverId)
                viewModel.launchWithLoading {
                    viewModel.resultEvent.postValue(Response.protocol(5, ApiProvider.userApi.getBase(GetBaseRequest(call.receiverId))))
                }
            }
        }
    }

    /**
     * Protocol 5 checks the fetched receiver in this order: isMeBlack, then isBlack, then
     * showVideo. Only when all three pass is the outgoing call bound. Protocol 7 ends the call
     * with a network toast, and other protocols are ignored here.
     */
    open fun handleResponse(response: Response<Any>) {
        when (response.protocol) {
            5 -> {
                val userResponse = response.data as Response<User>
                if (!userResponse.isSuccess) {
                    finishWithMessage(userResponse.message)
                    return
                }
                val user = userResponse.data
                if (user!!.isMeBlack) {
                    finish()
                    releaseResources()
                    UiUtils.showToast("对方拒绝了通话邀请", Toast.LENGTH_SHORT)
                } else if (user.isBlack) {
                    finish()
                    releaseResources()
                    UiUtils.showToast("无法和黑名单用户通话", Toast.LENGTH_SHORT)
                } else if (!user.showVideo) {
                    finishWithMessage("无法和" + user.nickname + "通话")
                } else {
                    // The call is parsed again from the intent extra that startCallFromIntent
                    // already checked as non-empty.
                    val callJson = intent.getStringExtra("callJson")
                    val call = JsonUtils.fromJsonString(callJson!!, Call::class.java)
                    viewModel.bindCall(call, false, AppData.currentUser!!.isLiver)
                }
            }
            7 -> {
                finish()
                releaseResources()
                UiUtils.showToast("网络不稳定，通话结束", Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Invitations created more than 60000 ms ago are dropped: one created 61 s ago finishes the
     * screen with a timeout toast. In both branches, bindCall gets the current user's isLiver as
     * its third argument.
     */
    fun handleIncomingCall(callJson: String) {
        val call = JsonUtils.fromJsonString(callJson, Call::class.java)
        val now = System.currentTimeMillis()
        if (now - call.createdAt.time > 60000) {
            finish()
            releaseResources()
            UiUtils.showToast("呼叫已超时", Toast.LENGTH_SHORT)
            ApiLogger.info("收到通话邀请 senderId:" + call.senderId + " callId:" + call.id + " 呼叫超时")
            return
        }
        ApiLogger.info("收到通话邀请 senderId:" + call.senderId + " callId:" + call.id)
        if (AppData.currentUser!!.isLiver) {
            viewModel.bindCall(call, true, true)
        } else {
            viewModel.bindCall(call, true, false)
        }
    }

    /**
     * Sender and receiver are swapped from the call so the type-102 message goes back to the
     * caller. Resources are released before the screen finishes.
     */
    fun rejectCall() {
        val msg = Message(102, viewModel.callId)
        ApiLogger.info("拒绝通话 callId:" + viewModel.callId + " senderId:" + viewModel.call!!.senderId)
        msg.senderId = viewModel.call!!.receiverId
        msg.receiverId = viewModel.call!!.senderId
        sendWebSocket(msg)
        releaseResources()
        finish()
    }

    /**
     * Sends a type-103 WebSocket message from caller to receiver, and also sends a chat message of
     * type 6 holding a call record with state 4 for the call type.
     */
    fun sendCancelRecord() {
        val msg = Message(103, viewModel.callId)
        msg.senderId = viewModel.call!!.senderId
        msg.receiverId = viewModel.call!!.receiverId
        sendWebSocket(msg)
        val crm = CallRecordMessage(viewModel.callType, 4)
        val message = Message<Any>(6, crm)
        viewModel.sendMessage(message)
    }

    /**
     * The keep-alive stops first, so no keep-alive runs while the end is pending. This method
     * neither releases nor finishes. It sends type 104 to the peer and shows loading, and teardown
     * then waits for state 3 or a forced end.
     */
    fun endCallByUser() {
        stopTimers()
        val message = Message(104, viewModel.callId)
        message.senderId = viewModel.currentUser().id
        message.receiverId = viewModel.callUser!!.id
        sendWebSocket(message)
        ApiLogger.info("用户结束通话 callId:" + viewModel.callId)
        viewModel.loadingLiveData.value = true
    }

    /**
     * Order matters here. Ringing and old timers stop before a new keep-alive Timer is made, so
     * two Timers never run at once. If initRtcEngine throws, the screen finishes before any room
     * is joined.
     */
    open fun startCall() {
        ApiLogger.info("开始通话 callId:" + viewModel.callId)
        stopRingtone()
        stopVibration()
        endAttempts = 0
        stopTimers()
        if (!viewModel.videoUrl.isNullOrBlank()) {
            getVideoView().pause()
        }
        keepAliveTask = object : TimerTask() {
            override fun run() {
                BaseCallActivity.sendKeepAlive(this@BaseCallActivity)
            }
        }
        timer = Timer()
        // The first tick comes after 5000 ms and then every 5000 ms: at 5 s, 10 s, 15 s and so on.
        timer!!.schedule(keepAliveTask, 5000, 5000)
        try {
            initRtcEngine()
            Timber.d("初始化, mRtcEngine: %s", rtcEngine)
        } catch (e: Exception) {
            Timber.e(e, "RTC初始化失败")
            finish()
            releaseResources()
            UiUtils.showToast("RTC初始化失败", 0)
            return
        }
        Timber.d(
            "开始通话 callId:%d callType:%d channel:%s token: %s",
            viewModel.callId,
            viewModel.callType,
            viewModel.callUserId,
            viewModel.callToken
        )
        rtcEngine?.joinRoom(viewModel.callToken)
        audioSink = AudioUploader(OnFileSavedListener(this))
        rtcEngine?.setAudioSourceCallback(AudioSourceListener(this))
        // This sits outside the try block, so initRtcEngine must have assigned rtcEngine, or the
        // !! throws here.
        headsetReceiver = HeadsetPlugReceiver(rtcEngine!!)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset
        // state at once and sets the initial audio route.
        registerReceiver(headsetReceiver, filter)
        // The ring timeout is cancelled so it cannot fire after connection.
        val timer = countdownTimer
        if (timer != null) {
            timer.cancel()
            countdownTimer = null
        }
        // The base is set to the current elapsed time, so the display starts from zero at
        // connection.
        timerConnect.setBase(SystemClock.elapsedRealtime())
        timerConnect.start()
    }

    fun stopTimers() {
        keepAliveTask?.cancel()
        keepAliveTask = null
        timer?.cancel()
        timer = null
    }

    fun stopRingtone() {
        player?.stop()
        player?.release()
        player = null
    }

    fun stopVibration() {
        vibrator?.cancel()
        vibrator = null
    }

    /**
     * Flips the stored mute flag, applies it to the engine if one exists, and rebinds so the mute
     * control reflects it.
     */
    open fun toggleMute() {
        viewModel.isMuted = !viewModel.isMuted
        // True mutes local audio.
        rtcEngine?.muteLocalAudio(viewModel.isMuted)
        binding.setVariable(2, viewModel)
    }

    /**
     * Back is consumed only in states 1 and 2. While ringing, a received call asks to reject and
     * an outgoing one asks to cancel. When connected, it goes through confirmEndCall with a
     * prompt. Other states keep the default back behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewModel.callState == 1) {
                if (viewModel.call!!.received) {
                    val hangupDialog = DialogBuilder(this)
                    hangupDialog.setTitle("挂断")
                    hangupDialog.setMessage("是否拒绝通话？")
                    hangupDialog.setOkButton { rejectCall() }
                    hangupDialog.setCancelButton { }
                    hangupDialog.show()
                } else {
                    val hangupDialog = DialogBuilder(this)
                    hangupDialog.setTitle("挂断")
                    hangupDialog.setMessage("是否取消通话？")
                    hangupDialog.setPositiveButton("确认取消") { cancelCall() }
                    hangupDialog.setNegativeButton("不取消") { }
                    hangupDialog.show()
                }
                return true
            } else if (viewModel.callState == 2) {
                confirmEndCall(true)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A new callJson arriving on this running screen is treated as incoming, without the
     * disabled-user or self-call checks of startCallFromIntent.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val callJson = intent?.getStringExtra("callJson")
        if (callJson != null) {
            handleIncomingCall(callJson)
        }
    }

    public override fun onPause() {
        super.onPause()
        ApiLogger.info("callId:" + viewModel.callId + " onPause")
    }

    /**
     * Replaces the ringtone with the call's video. Its address is the configured cdn string joined
     * directly to videoUrl, with no separator added.
     */
    private fun setupVideoLoop() {
        val videoView = getVideoView()
        stopRingtone()
        videoView.setOnPreparedListener(VideoScaleListener(videoView))
        videoView.setVideoURI(Uri.parse(AppData.appConfig!!.cdn + viewModel.videoUrl))
        videoView.start()
        videoView.setOnCompletionListener(RingtoneLoopListener)
    }

    /**
     * Routes call audio by headset state: state 0 (unplugged) goes to the speakerphone and state 1
     * (plugged) does not. A missing extra or any other value leaves the route unchanged.
     */
    class HeadsetPlugReceiver(private val engine: QNRTCEngine) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.hasExtra("state") == true) {
                if (intent.getIntExtra("state", 0) == 0) {
                    engine.setDefaultAudioRouteToSpeakerphone(true)
                    Timber.d("耳机不存在")
                } else if (intent.getIntExtra("state", 0) == 1) {
                    engine.setDefaultAudioRouteToSpeakerphone(false)
                    Timber.d("耳机存在")
                }
            }
        }
    }
}
