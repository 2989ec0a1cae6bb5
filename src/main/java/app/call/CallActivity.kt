/*
 * Runs one voice or video call screen from invitation to hang-up, and leaves the views and the
 * video view to subclasses. init attaches observers to the view model: the call state value picks
 * ringing (1), connected (2), ended (3), cancelled by the other side (4) or refused (5), and
 * protocol results arrive through handleResponse. Ringing starts the ringtone, vibration, a
 * 60-second answer timer and an optional video, while connecting stops these, schedules a
 * keep-alive every 5 seconds, creates and joins the RTC engine and starts the chronometer and
 * audio upload. Most exit paths call finish and then releaseResources, which nulls each resource
 * it frees so that later calls skip the parts already freed.
 */
package app.call

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.VideoView
import androidx.core.app.NotificationManagerCompat
import androidx.databinding.ViewDataBinding
import app.base.BaseActivity
import app.call2.AudioUploader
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
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.VoiceCallCheckRequest
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.chat.CallRecordMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.R
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * 音视频通话公共 Activity
 * 处理音视频通话的核心逻辑：
 * - 声网 RTC 初始化
 * - 通话状态管理
 * - 通话保活机制
 * - 铃声和震动
 * - 七牛上传
 */
abstract class CallActivity<M : CallViewModel, B : ViewDataBinding> : BaseActivity<M, B>() {
    
    /**
     * 子类设置视图（音频或视频相关）
     */
    abstract fun setupViews()
    
    /**
     * 获取视频视图
     */
    abstract fun getVideoView(): VideoView
    
    lateinit var imageView: ImageView
    /**
     * Must be assigned before startCall runs, because startCall sets its base and starts it, and a
     * lateinit read before assignment throws.
     */
    lateinit var timerConnect: Chronometer
    /**
     * Created in startCall and destroyed in releaseResources, so it is null outside a connected
     * call and its ?. calls do nothing there; for example, toggleMute before connecting only flips
     * the flag.
     */
    @JvmField
    var rtcEngine: RtcEngine? = null
    /**
     * Non-null only while a ringing phase plays; stopRingtone stops, releases and nulls it.
     */
    var ringPlayer: MediaPlayer? = null
    /**
     * Kept so that stopVibrator can cancel the repeating pattern started for incoming calls.
     */
    var vibrator: Vibrator? = null
    /**
     * Set by cancelCall before it moves the state to 4, so the state-4 observer can tell a local
     * cancel from a remote one; every ringing state resets it to false.
     */
    var canceled = false  // 用户是否取消
    var ringtonePlays = 0
    
    // 七牛上传管理器
    var uploadManager: UploadManager? = null
    /**
     * Created for each connected call in startCall; releaseResources calls flushIfIdle on it
     * before destroying the RTC engine, then drops it.
     */
    var callHelper: AudioUploader? = null
    
    override fun init() {
        Timber.d("创建呼叫, callActivity:%s", this)

        // 检查启动参数中是否携带了通话信息
        val incomingStart = AppData.startExtra
        // A start extra of type 1 carries a Call as JSON and is cleared after reading, so a later
        // init does not see it again; if that call is already cancelled, the screen finishes
        // before the upload manager, window flags, views or observers are set up.
        if (incomingStart != null && incomingStart.type == 1) {
            val incoming = JsonUtils.fromJsonString(incomingStart.json, Call::class.java)
            AppData.startExtra = null
            if (incoming.canceled) {
                UiUtils.showToast("对方取消了通话邀请")
                finish()
                return
            }
        }

        // 初始化七牛上传配置
        val config = Configuration.Builder()
            .connectTimeout(10)  // 连接超时，单位秒
            .useHttps(true)  // 是不是https上传域名
            // useConcurrentResumeUpload(true)/concurrentTaskCount(3) are dropped: the served Qiniu SDK
            // (7.5.2) lacks them, so chunks go up one after another.
            .responseTimeout(60)  // 服务器响应超时，单位秒
            .zone(FixedZone.zone2)
            .build()
        // Connect timeout 10 s, response timeout 60 s.
        uploadManager = UploadManager(config)
        
        // 屏幕常亮，禁止截屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // setupViews runs before any observer is attached, so the subclass views exist before
        // state handling starts.
        setupViews()

        // 监听响应结果事件
        viewModel.resultEvent.observe(this) {
            handleResponse(it)
        };

        // 监听通话状态
        viewModel.callStateLive.observe(this) { data ->
            when (data) {
                // State 4 acts only while canceled is false, that is when the other side
                // cancelled; after a local cancelCall the flag prevents a second finish and toast.
                // callType 1 selects the video wording and any other value the voice wording.
                4 -> {
                    // 对方取消
                    if (!canceled) {
                        if (viewModel.callType == 1) {
                            finish()
                            releaseResources()
                            UiUtils.showToast("对方取消了视频邀请")
                        } else {
                            finish()
                            releaseResources()
                            UiUtils.showToast("对方取消了语音邀请")
                        }
                    }
                }
                1 -> {
                    // 呼叫中
                    binding.setVariable(2, viewModel)
                    // currentCall must be set when state 1 arrives, and appConfig must be
                    // non-null.
                    val call = viewModel.currentCall!!
                    // FURenderer is reloaded with fub only when the call's fua differs from the
                    // stored one, and the new fua is stored afterwards, so a later call with the
                    // same value skips the reload.
                    if (call.fua != AppData.appConfig!!.fua) {
                        FURenderer.destroyLibData();
                        // 重新初始化 FURenderer
                        FURenderer.initFURenderer(this, viewModel.currentCall!!.fub)
                        AppData.appConfig!!.fua = viewModel.currentCall!!.fua
                    }

                    // 隐藏通知
                    if (AppData.notifyId > 0) {
                        ApiLogger.info("取消通知 notifyId:" + AppData.notifyId)
                        NotificationManagerCompat.from(this).cancel(AppData.notifyId)
                    }
                    canceled = false
                    // 播放铃声
                    // A ringtone of an earlier ringing phase is stopped and released first.
                    stopRingtone()
                    if (soundEnabled) {
                        // The ringtone is created only when soundEnabled is set.
                        // stopRingtone later stops and releases it.
                        ringPlayer = MediaPlayer.create(this, R.raw.arg)
                        ringPlayer?.setOnCompletionListener(LoopCompletionListener(this))
                        ringPlayer?.start()
                    }
                    // 震动
                    if (viewModel.isIncoming && vibrateEnabled) {
                        vibrator = getSystemService(VIBRATOR_SERVICE) as android.os.Vibrator
                        // 自定义震动效果
                        val mVibratePattern = longArrayOf(1000, 1000, 2000, 50)
                        // Android reads the pattern as alternating off and on times: wait 1000 ms,
                        // vibrate 1000 ms, pause 2000 ms, vibrate 50 ms. The repeat index 0 loops
                        // from the start, so it runs until stopVibrator cancels it.
                        vibrator!!.vibrate(mVibratePattern, 0) // 循环震动

                    }
                    // 60 秒应答超时计时
                    // The timer of an earlier ringing phase is cancelled, so it cannot end this one.
                    ringTimeout?.cancel()
                    // Duration and interval are both 60 000 ms, so onFinish comes once after 60 s,
                    // and it acts only if the state is still 1 by then.
                    ringTimeout = CallTimeoutTimer(60 * 1000L, 60 * 1000L)
                    ringTimeout!!.start()

                    // 当视频地址不为空时，才播放视频
                    if (!viewModel.videoUrl.isNullOrBlank()) {
                        // The URI is the cdn prefix joined directly with videoUrl: for example,
                        // cdn "c/" and videoUrl "r.mp4" give "c/r.mp4", so the cdn value must
                        // carry its own separator.
                        val video = getVideoView();
                        video.setOnPreparedListener(VideoScaleListener(video))
                        video.setVideoURI(Uri.parse(AppData.appConfig!!.cdn + viewModel.videoUrl))
                        video.start()
                        video.setOnCompletionListener(RingtoneLoopListener)
                    }
                }
                2 -> {
                    // 已接通
                    binding.setVariable(2, viewModel)
                    // startCall cancels any earlier keep-alive before scheduling a new one.
                    startCall()
                }
                3 -> {
                    // 已结束
                    binding.setVariable(2, viewModel)
                    // State 3 releases resources but does not finish here, so the screen stays up
                    // showing the rebound final state.
                    releaseResources()
                    ApiLogger.info("通话结束 callId:" + viewModel.callId)
                }
                5 -> {
                    // 对方拒绝
                    if (viewModel.callType == 1) {
                        finish()
                        releaseResources()
                        UiUtils.showToast("对方拒绝了视频邀请")
                    } else {
                        finish()
                        releaseResources()
                        UiUtils.showToast("对方拒绝了语音邀请")
                    }
                }
                else -> {
                    // Any other state value is only logged.
                    Timber.e("未知状态, callId:%s state:%d", viewModel.callId, data)
                    ApiLogger.info("未知状态, callId:" + viewModel.callId + " state:" + data)
                }
            }
        };

        // 监听金额变化
        viewModel.balanceTextLive.observe(this) {
            // A balance change rebinds the whole view model under the same variable id that the
            // state branches use.
            binding.setVariable(2, viewModel)
        };

        binding.setVariable(6, this)
        binding.setVariable(1, this)
    }

    /**
     * 发送通话保活消息
     * 每 5 秒发送一次
     */
    private fun sendKeepAlive() {
        // Runs on the keep-alive Timer thread every 5 s. It sends only while a call exists and
        // callState is 2, and otherwise just logs. Catching every Throwable keeps an exception
        // from escaping the TimerTask, which would stop the Timer thread.
        try {
            if (viewModel.currentCall == null) {
                ApiLogger.info("没在通话中")
            } else if (viewModel.callState != 2) {
                ApiLogger.info("通话状态不对 callId:" + viewModel.callId + " state:" + viewModel.callState)
            } else {
                this.viewModel.launchWithLoading(false) { KeepAliveTask(this.viewModel)() }
                ApiLogger.info("通话保活 callId:" + viewModel.callId)
            }
        } catch (ex: Throwable) {
            Timber.e(ex, "发送 keepAlive 失败")
        }
    }

    /**
     * 处理响应结果
     */
    open fun handleResponse(data: Response<Any>) {
        // Only protocols 5 and 7 are handled, and any other result is ignored; subclasses may
        // override this.
        when (data.protocol) {
            5 -> {
                // 对方用户信息
                val response = data.data as Response<User>
                if (response.isSuccess) {
                    val user = response.data!!
                    // The checks run in order: being blocked by the other user comes before having
                    // blocked them, which comes before showVideo being false, and the call starts
                    // only when all three pass.
                    if (user.isMeBlack) {
                        // 被对方拉黑
                        this.finish()
                        this.releaseResources()
                        UiUtils.showToast("对方拒绝了通话邀请")
                    } else if (user.isBlack) {
                        // 对方被你拉黑
                        this.finish()
                        this.releaseResources()
                        UiUtils.showToast("无法和黑名单用户通话")
                    } else if (!user.showVideo) {
                        finishWithMessage("无法和" + user.nickname + "通话")
                    } else {
                        // 初始化数据
                        val callJson = this.intent.getStringExtra("callJson")!!
                        val call = JsonUtils.fromJsonString(callJson, Call::class.java)
                        val currentUser = AppData.currentUser!!
                        viewModel.initCall(call, false, currentUser.isLiver)
                    }
                } else {
                    // 失败原因
                    finishWithMessage(response.message)
                }

            }
            // Protocol 7 ends the screen with a network message whatever the call state is.
            7 -> {
                finish()
                releaseResources()
                UiUtils.showToast("网络不稳定，通话结束")
            }
        }
    }


    /**
     * 结束 Activity 并显示消息
     */
    fun finishWithMessage(msg: String?) {
        // As on most exit paths here, finish comes before releaseResources; onDestroy later calls
        // releaseResources again and finds the fields already null.
        finish()
        releaseResources()
        UiUtils.showToast(msg)
    }

    /**
     * Counts confirmed hang-up attempts. Once it is above zero, the next requestEndCall offers a
     * forced local end instead, and startCall resets it to 0.
     */
    var endAttempts = 0
    var keepAliveTimer: Timer? = null
    var keepAliveTask: TimerTask? = null
    /**
     * Answer timer of the current ringing phase: replaced on each state 1, then cancelled and
     * nulled by startCall or releaseResources.
     */
    var ringTimeout: CountDownTimer? = null
    var buyVipDialog: BuyVipDialog? = null

    /**
     * 挂断
     * @param canCancel 是否先弹出确认框
     */
    fun requestEndCall(canCancel: Boolean) {
        // Ringtone and vibration stop as soon as hang-up is requested, before any dialog is
        // confirmed.
        stopRingtone()
        stopVibrator()
        // For example, a first request with canCancel true asks for confirmation, then sets
        // endAttempts to 1 and calls endCallByUser; if the screen is still open and the user asks
        // again, the forced dialog releases everything and finishes without sending another
        // message.
        if (endAttempts > 0) {
            DialogBuilder(this)
                .setTitle("结束通话")
                .setMessage("强制结束通话?")
                .setPositiveButton("结束") {
                    ApiLogger.info("强制结束通话 callId:" + viewModel.callId)
                    endAttempts++
                    releaseResources()
                    finish()
                }.setNegativeButton {
                }.show()
        } else if (canCancel) {
            DialogBuilder(this)
                .setTitle("结束通话")
                .setMessage("你是否要结束通话?")
                .setPositiveButton("结束") {
                    endAttempts++
                    endCallByUser()
                }.setNegativeButton {
                }.show()
        } else {
            endAttempts++
            endCallByUser()
        }
    }

    /**
     * 处理意图通话
     */
    fun handleIntentCall() {
        val currentUser = AppData.currentUser!!
        if (currentUser.funDisabled) {
            DialogBuilder(this)
                    .setTitle("功能限制")
                    .setMessage("您暂时无法使用此功能")
                    .setPositiveButton("我知道了") {
                        finish()
                    }.show()
        } else {
            // 获取 callJson
            val callJson = intent.getStringExtra("callJson")
            // Routing by callJson: a missing or empty value fails, equal sender and receiver is
            // refused, and a receiver matching the current user id is handled as incoming.
            // Anything else is outgoing and first loads the receiver through getCallUser.
            if (isNullOrEmpty(callJson)) {
                finish()
                releaseResources()
                UiUtils.showToast("通话失败")
            } else {
                val call = JsonUtils.fromJsonString(callJson!!, Call::class.java)
                if (call.receiverId == call.senderId) {
                    finish()
                    releaseResources()
                    UiUtils.showToast("无法呼叫自己")
                } else if (call.receiverId == AppData.currentUser?.id) {
                    // 收到的通话邀请
                    handleIncomingCall(callJson)
                } else {
                    // 发出通话邀请
                    ApiLogger.info("发出通话邀请 receiverId:" + call.receiverId)
                    this.viewModel.launchWithLoading { this.viewModel.getCallUser(call.receiverId) }
                }
            }
        }
    }

    /**
     * 处理收到的通话邀请
     */
    fun handleIncomingCall(callJson: String) {
        // 获取 Call 对象
        val call = JsonUtils.fromJsonString(callJson, Call::class.java)
        // Invitations whose createdAt is more than 60 000 ms old are refused: one created 61 s ago
        // finishes with a timeout toast, while one created 59 s ago goes to initCall.
        if (System.currentTimeMillis() - call.createdAt.getTime() > 60000) {
            finish()
            releaseResources()
            UiUtils.showToast("呼叫已超时")
            ApiLogger.info("收到通话邀请 senderId:" + call.senderId + " callId:" + call.id + " 呼叫超时")
        } else {
            ApiLogger.info("收到通话邀请 senderId:" + call.senderId + " callId:" + call.id)
            val currentUser = AppData.currentUser!!
            // Both branches amount to initCall(call, true, currentUser.isLiver).
            if (currentUser.isLiver) {
                viewModel.initCall(call, true, true);
            } else {
                viewModel.initCall(call, true, false);
            }
        }
    }

    /**
     * 拒绝通话
     */
    fun rejectCall() {
        // The message's sender and receiver are the call's receiver and sender swapped, so it is
        // addressed to the caller.
        ApiLogger.info("拒绝通话 callId:" + viewModel.callId + " senderId:" + viewModel.currentCall!!.senderId)
        // 拒绝通话
        val message = Message(102, viewModel.callId)
        message.senderId = viewModel.currentCall!!.receiverId
        message.receiverId = viewModel.currentCall!!.senderId
        sendWebSocket(message)
        releaseResources()
        finish()
    }


    /**
     * 发送通话数据
     */
    fun sendCallRecord() {
        // 发送一条 IM 消息到服务器
        val message = Message(103, viewModel.callId.toLong())
        // Unlike rejectCall, sender and receiver keep the call's own direction, which matches its
        // use from cancelCall on the calling side; here the call id is passed through toLong.
        message.senderId = viewModel.currentCall!!.senderId
        message.receiverId = viewModel.currentCall!!.receiverId
        sendWebSocket(message)

        // A second, chat-level record goes through the view model and carries the call type and 4.
        val recordMessage = Message<Any>(6,
                CallRecordMessage(viewModel.callType, 4))
        viewModel.sendMessage(recordMessage)
    }

    /**
     * 通话结束
     * 用户主动挂断
     */
    fun endCallByUser() {
        // Keep-alive stops before the end message is sent, so no keep-alive follows it; remoteUser
        // must be set for the receiver id.
        cancelKeepAlive()
        // 通知服务器，自己结束了通话
        val message = Message(104, viewModel.callId)
        message.senderId = viewModel.currentUser().id
        message.receiverId = viewModel.remoteUser!!.id
        sendWebSocket(message)
        ApiLogger.info("用户结束通话 callId:" + viewModel.callId)
        // 通话已结束
        viewModel.loadingLiveData.value = true
    }

    /**
     * 开始通话
     */
    open fun startCall() {
        ApiLogger.info("开始通话 callId:" + viewModel.callId)
        // 停止铃声
        stopRingtone()
        // 停止震动
        stopVibrator()
        // 已接通，重置结束尝试计数器
        endAttempts = 0

        // 取消之前的保活计时
        cancelKeepAlive()
        // Pausing uses the same non-blank videoUrl test as the ringing branch, so the video view
        // is touched only if it was started.
        if (!viewModel.videoUrl.isNullOrBlank()) {
            getVideoView().pause()
        }
        // 开始通话保活计时
        keepAliveTask = object : TimerTask() {
            override fun run() {
                sendKeepAlive()
            }
        }
        // With delay and period both 5000, the first keep-alive runs 5 s after connecting and then
        // every 5 s, until cancelKeepAlive. A cancelled Timer cannot be scheduled again, which is
        // why each connection creates a new one.
        keepAliveTimer = Timer()
        keepAliveTimer!!.schedule(keepAliveTask, 5000, 5000)

        try {
            // If engine setup throws, the screen ends before joining, and releaseResources cancels
            // the keep-alive timer already started above.
            rtcEngine = RtcEngine.create(baseContext, AppData.appConfig!!.agoraAppId, createRtcEventHandler())
            // Only callType 1 gets fixed-portrait encoding, channel profile 1, client role 1 and
            // video enabled; other types skip these settings.
            if (viewModel.callType == 1) {
                rtcEngine?.setVideoEncoderConfiguration(VideoEncoderConfiguration().apply {
                    orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                })
                rtcEngine?.setChannelProfile(1) // 直播模式
                rtcEngine?.setClientRole(1) // 主播角色
                rtcEngine?.enableVideo()
            }
            Timber.d("初始化, mRtcEngine: %s", rtcEngine)
        } catch (ex: Exception) {
            Timber.e(ex, "RTC初始化失败")

            finish()
            releaseResources()
            UiUtils.showToast("RTC初始化失败")
            return
        }
        Timber.d("开始通话 callId:%d callType:%d channel:%s", viewModel.callId, viewModel.callType, viewModel.channelName)
        val currentUser = AppData.currentUser!!
        // 获取当前用户 id
        val uid = currentUser.id.toInt()
        Timber.d("当前用户 %d", uid)
        // Joins with the token and channel name held by the view model and the current user id as
        // uid.
        rtcEngine?.joinChannel(viewModel.callToken, viewModel.channelName, "", uid)
        // 语音审核: 录音每满 10 秒上传
        callHelper = AudioUploader { uploadAudioCheck(it) }
        rtcEngine?.registerAudioFrameObserver(AudioFrameListener(this))

        // 停止响铃计时器
        if (ringTimeout != null) {
            // Cancelling the answer timer here keeps its onFinish from cancelling or rejecting a
            // call that has just connected; onFinish also checks for state 1.
            ringTimeout!!.cancel()
            ringTimeout = null
        }
        // Setting the base to now makes the chronometer start at zero at connection and count the
        // elapsed talk time.
        timerConnect.base = SystemClock.elapsedRealtime()
        timerConnect.start()
    }

    /**
     * 上传录音并提交语音审核 (在写文件的线程上运行)
     */
    fun uploadAudioCheck(audioFile: File) {
        // Without a session token the recording is skipped and nothing is sent.
        if (viewModel.sessionToken == null) {
            Timber.d("七牛云上传token未就绪")
            return
        }
        // The key is bucket + "/audioCheck/" + MD5 of the file content + ".wav"; for example,
        // bucket "b" gives "b/audioCheck/<md5>.wav", so identical recordings get the same key.
        val key = AppData.appConfig!!.bucket + "/audioCheck/" + Md5Utils.computeMd5(audioFile) + ".wav"
        // syncPut blocks the calling thread until the upload ends.
        val info = uploadManager!!.syncPut(audioFile, key, viewModel.sessionToken, UploadOptions(emptyMap(), null, false, null, null))
        if (!info.isOK) {
            Timber.e("上传语音失败: %s", info.error)
            // A failed upload sends the upload info text over the socket and skips the check
            // request.
            sendWebSocket(Message(502, "上传语音失败\n$info"))
            return
        }
        Timber.d("语音上传成功, src:%s", key)
        // checkVoice runs only after a successful upload, with the call id and the same key.
        viewModel.launchWithLoading(false) {
            ApiProvider.callApi.checkVoice(VoiceCallCheckRequest(viewModel.callId, key))
        }
    }

    /**
     * 取消
     */
    fun cancelCall() {
        ApiLogger.info("取消通话 callId:" + viewModel.callId)
        // 用户取消
        canceled = true
        // canceled is set first, so when the state-4 observer runs it sees a local cancel and
        // neither finishes again nor shows the remote-cancel toast.
        viewModel.setCallState(4)
        // 发送通话数据
        sendCallRecord()
        releaseResources()
        finish()
    }

    /**
     * 取消 keepAlive 定时器
     */
    fun cancelKeepAlive() {
        // Task and timer are each cancelled and nulled, so repeated calls do nothing.
        if (keepAliveTask != null) {
            keepAliveTask!!.cancel()
            keepAliveTask = null
        }
        if (keepAliveTimer != null) {
            keepAliveTimer!!.cancel()
            keepAliveTimer = null
        }
    }

    /**
     * 停止铃声
     */
    fun stopRingtone() {
        // 停止铃声
        if (ringPlayer != null) {
            // Release frees the player after stopping it, and nulling the field lets stopRingtone
            // be called any number of times.
            ringPlayer!!.stop()
            ringPlayer!!.release()
            ringPlayer = null
        }
    }
    /**
     * 停止震动
     */
    fun stopVibrator() {
        // 停止震动
        if (vibrator != null) {
            // Cancelling also ends the repeating pattern started in state 1.
            vibrator!!.cancel()
            vibrator = null
        }
    }

    /**
     * 静音
     */
    open fun toggleMute() {
        // The same flag is passed straight to muteLocalAudioStream, so isMuted true means
        // local audio is muted.
        viewModel.isMuted = !viewModel.isMuted
        rtcEngine?.muteLocalAudioStream(viewModel.isMuted)
        binding.setVariable(2, viewModel)
    }


    /**
     * 释放所有资源
     */
    open fun releaseResources() {
        Timber.d("clear activity: %s", this)
        try {
            // Order of release: flush the helper, leave the channel and destroy the engine, stop
            // ringtone and vibration, cancel the answer timer and keep-alive, then dismiss the
            // dialog.
            if (this.callHelper != null) {
                this.callHelper!!.flushIfIdle()
                this.callHelper = null
            }
            if (rtcEngine != null) {
                rtcEngine!!.leaveChannel()
                // leaveChannel runs before the static RtcEngine.destroy, which tears down the
                // engine that RtcEngine.create made.
                RtcEngine.destroy()
                Timber.d("销毁 mRtcEngine: %s", rtcEngine)
                rtcEngine = null
            }
            this.stopRingtone()
            this.stopVibrator()
            if (ringTimeout != null) {
                ringTimeout!!.cancel()
                ringTimeout = null
            }
            cancelKeepAlive()
            buyVipDialog?.dismiss()
            buyVipDialog = null
        } catch (ex: Throwable) {

        }
    }


    /**
     * 返回按钮事件
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed only in states 1 and 2, and any other state falls to the default
        // handling. In state 1 the called side is asked to reject and the caller to cancel; in
        // state 2 hang-up asks for confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewModel.callState == 1) {
                // 呼叫中
                if (viewModel.currentCall!!.received) {
                    // 收到别人通话邀请
                    DialogBuilder(this)
                        .setTitle("挂断")
                        .setMessage("是否拒绝通话？")
                        .setPositiveButton {
                            rejectCall()
                        }.setNegativeButton {

                    }.show()
                } else {
                    // 是发起方
                    DialogBuilder(this)
                        .setTitle("挂断")
                        .setMessage("是否取消通话？")
                        .setPositiveButton("确认取消") {
                            cancelCall()
                        }.setNegativeButton("不取消") {
                    }.show()
                }
                return true
            } else if (viewModel.callState == 2) {
                // 已接通
                requestEndCall(true)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 取消/拒绝定时器
     */
    inner class CallTimeoutTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Ticks are ignored; only the end of the countdown matters.
         */
        override fun onTick(millisUntilFinished: Long) {

        }
        override fun onFinish() {
            // Acting only in state 1 makes a timer that fires after connecting or ending do
            // nothing; the caller cancels and the called side rejects.
            if (viewModel.callState == 1) {
                if (!viewModel.isIncoming) {
                    // 主叫方，取消
                    cancelCall()
                } else {
                    // 被叫方，拒绝
                    rejectCall()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        ApiLogger.info("callId:" + viewModel.callId + " onPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing again here frees everything when the system destroys the screen too, and parts
        // already freed are skipped.
        releaseResources()
        ApiLogger.info("callId:" + viewModel.callId + " onDestroy")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 收到新的通话邀请
        var callJson = intent?.getStringExtra("callJson")
        // A new intent without callJson is ignored; one with it is handled as an incoming
        // invitation on this same screen, with the same 60-second age check.
        if (callJson != null) {
            handleIncomingCall(callJson)
        }
    }

    /**
     * 创建 RTC 事件监听器
     */
    open fun createRtcEventHandler(): IRtcEngineEventHandler {
        // Subclasses can override this to receive engine events; the default handler only logs
        // users joining and going offline.
        return AgoraEventHandler()
    }

    /**
     * 声网事件处理器
     */
    class AgoraEventHandler : IRtcEngineEventHandler() {
        override fun onUserJoined(uid: Int, elapsed: Int) {
            Timber.d("onUserJoined uid:%d", uid)
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            Timber.d("onUserOffline uid:%d reason:%d", uid, reason)
        }
    }
}
