/*
 * Holds the state of one voice or video call for the call screen. initCall copies a Call into flat
 * fields and sets state 1. CallEvent messages delivered by EventBus then move the call through its
 * states, which observers see through callStateLive and resultEvent. Chat during the call goes out
 * through sendMessage, which sends over the websocket and appends the message locally. It comes in
 * through the MessageEvent subscriber, which accepts only messages from remoteUser while
 * VideoCallActivity is on screen. initCall must run before any events arrive, because the handlers
 * compare against callId and dereference currentCall and remoteUser with !!.
 */
package app.call

import timber.log.Timber

import androidx.lifecycle.MutableLiveData
import app.base.BaseViewModel
import app.chat.event.CallEvent
import app.chat.event.sendWebSocket
import app.chat.event.MessageEvent
import app.nav.AppExitManager
import app.nav.formatCallDuration
import app.nav.JsonUtils
import app.pay.PayNotificationEvent
import java.util.Date
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.call.MoneyUpdate
import tech.telbebex.livechat.app.api.chat.CallRecordMessage
import tech.telbebex.livechat.app.api.chat.ChatUser
import tech.telbebex.livechat.app.api.chat.GiftRecordMessage
import tech.telbebex.livechat.app.api.chat.MarkReadRequest
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.call.VideoCallActivity

class CallViewModel : BaseViewModel() {

    /**
     * Set by initCall and replaced on hang-up (104) with the server's copy, which carries the end
     * times and coin totals; sendMessage and the 105 handler dereference it with !!.
     */
    @JvmField
    var currentCall: Call? = null

    // getToken 接口返回的 token
    var sessionToken: String? = null

    // 通话的 token
    var callToken: String? = null

    /**
     * Starts at 0 until initCall posts 1. The 102 and 103 handlers post to this directly without
     * touching callState, so only this value shows rejected (5) or cancelled (4); the 101 handler
     * reads it for that reason.
     */
    val callStateLive = MutableLiveData(0)

    /**
     * One list instance that appendMessage mutates in place and reposts.
     */
    val messages = MutableLiveData<MutableList<Message<Any>>>(mutableListOf())

    val balanceTextLive = MutableLiveData<String>()

    var startedAt: Date = Date()

    /**
     * 维护的会话用户信息
     */
    @JvmField
    var remoteUser: User? = null

    /**
     * Requires remoteUser, which initCall sets. Reassigning the same list is what notifies
     * observers; adding to it alone does not. Posted, because sendMessage calls it from its IO
     * coroutine.
     */
    fun appendMessage(message: Message<Any>) {
        val list = messages.value!!
        message.chatUser = ChatUser(remoteUser!!)
        message.currentUser = currentUser()
        list.add(message)
        messages.postValue(list)
    }

    fun currentUser(): User = AppData.currentUser!!

    /**
     * The receiver is whatever callUserId returns for the current user's id. The message is
     * appended locally only after sendWebSocket returns.
     */
    fun sendMessage(message: Message<Any>) {
        launchWithLoading(false) {
            message.createdAt = Date()
            message.senderId = currentUser().id
            message.receiverId = currentCall!!.callUserId(currentUser().id)
            sendWebSocket(message)
            appendMessage(message)
        }
    }

    /**
     * 0 until initCall. Each CallEvent branch that carries an id drops a mismatch: for example, a
     * 103 carrying 42 while this is 41 is only logged.
     */
    @JvmField
    var callId: Long = 0
    var channelName: String = ""

    /**
     * 1 视频，否则语音
     */
    var callType: Int = 0

    var coverUrl: String = ""

    var avatarUrl: String = ""

    var nickname: String = ""

    @JvmField
    var callUserNickname: String = ""

    @JvmField
    var videoUrl: String = ""

    /**
     * The paying side's coins. initCall takes it from the non-liver party's buyCoin, and a 105
     * event replaces it with the pushed money value.
     */
    var balance: Int = 0

    @JvmField
    var isIncoming = false

    /**
     * 根据 liver 标志位， 显示不同内容
     */
    var isLiverView = false

    /**
     * Plain copy of the last setCallState value; the 104 handler checks it for 3 to ignore
     * repeated hang-ups.
     */
    @JvmField
    var callState: Int = 0

    @JvmField
    var isChatHidden: Boolean = false

    @JvmField
    var isSideBarHidden: Boolean = true

    @JvmField
    var isSpeakerOn: Boolean = false

    @JvmField
    var isMuted: Boolean = false

    var isFrontCamera: Boolean = false

    /**
     * 呼叫界面的提示内容
     */
    @JvmField
    var promptText = ""

    @JvmField
    var price = 0


    /**
     * 1 呼叫中
     * 2 已建立连接
     * 3 对方已经挂断
     * 4 对方已经取消
     * 5 对方以拒绝
     */
    fun setCallState(value: Int) {
        callState = value
        callStateLive.value = value
    }

    /**
     * Fills every display field from one Call, then builds the balance text and moves to state 1.
     */
    fun initCall(call: Call, incoming: Boolean, liver: Boolean) {
        Timber.d("呼叫信息, call:%s", call)
        currentCall = call
        callId = call.id
        channelName = call.channel

        callType = call.type

        price = call.price

        isIncoming = incoming
        isLiverView = liver

        remoteUser = call.getCallUser(currentUser().id)

        callUserNickname = call.callUserNick(currentUser().id)

        coverUrl = call.cover

        callToken = call.token

        // The video always comes from the liver side: the receiver if it is flagged as liver,
        // otherwise the sender.
        videoUrl = if (call.receiver!!.isLiver) {
            call.receiver!!.video
        } else {
            call.sender!!.video
        }

        // An incoming call shows the caller with an invitation chosen by callType (1 means video,
        // anything else voice); an outgoing call shows the receiver with a waiting prompt.
        if (incoming) {
            avatarUrl = call.sender!!.avatar
            nickname = call.sender!!.nickname
            promptText = when (callType) {
                1 -> {
                    "邀请你进行视频通话"
                }
                else -> {
                    "邀请你进行语音通话"
                }
            }
        } else {
            avatarUrl = call.receiver!!.avatar
            nickname = call.receiver!!.nickname
            promptText = "等待对方接听"
        }

        // If the liver placed the call (liverId == senderId), the receiver pays and their buyCoin
        // is shown; otherwise the sender's is.
        balance = if (call.liverId == call.senderId) {
            call.receiver!!.buyCoin
        } else {
            call.sender!!.buyCoin
        }
        refreshBalanceText()
        setCallState(1)
    }

    var priceText = ""

    @JvmField
    var balanceText = ""

    @JvmField
    var durationText: String? = null

    @JvmField
    var billText: String? = null

    /**
     * Also marks the call connected (state 2). The liver view shows the other party's nickname;
     * other users see the per-minute price, e.g. price 30 gives "价格：30" followed by moneyName and
     * "/分钟".
     */
    fun refreshPriceText() {
        setCallState(2)
        priceText = if (isLiverView) {
            String.format("昵称：%s", nickname)
        } else {
            String.format(
                "价格：%d%s/分钟",
                price,
                AppData.appConfig!!.moneyName
            )
        }
        refreshBalanceText()
    }

    fun refreshBalanceText() {
        // A liver sees the other party's balance. Anyone else sees their own, and the current user
        // is first pushed to currentQtJs, and also to qtJs when that is a different object.
        balanceText = if (isLiverView) {
            String.format("Ta的余额：%d", balance)
        } else {

            AppData.currentQtJs?.notifyUserChanged(AppData.currentUser!!)
            if (AppData.qtJs != AppData.currentQtJs) {
                AppData.qtJs?.notifyUserChanged(AppData.currentUser!!)

            }
            String.format("我的余额：%d", balance)
        }
        // Also called from IO coroutines (RefreshCurrentUserTask), so both are posted.
        balanceTextLive.postValue(balanceText)
        // Result protocol 4 tells resultEvent observers that the balance text changed.
        resultEvent.postValue(Response.protocol(4))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CallEvent) {
        val inMessage = event.inMessage
        // Runs on the main thread. Branches 101 to 104 parse the body first and return early on an
        // id mismatch.
        when (inMessage.protocol) {
            //  呼叫连接
            101 -> {
                val json = inMessage.body!!
                val targetCallId = JsonUtils.fromJsonElement(json, Long::class.java)
                if (targetCallId != callId) {
                    val msg = "收到无效 callId: $targetCallId, 现在的 callId: $callId"
                    Timber.e(msg)
                    ApiLogger.info("$msg connectCall")
                    return
                }

                // A connect that arrives after the caller cancelled (state 4) is answered with a
                // 502 message and never reaches state 2.
                if (callStateLive.value == 4) {
                    Timber.d("呼叫已取消, callId: $targetCallId")
                    sendWebSocket(
                        Message(
                            502,
                            "呼叫已取消, callId: $targetCallId"
                        )
                    )
                    return
                }
                refreshPriceText()
            }

            //  呼叫拒绝
            102 -> {
                val json = inMessage.body!!
                val targetCallId = JsonUtils.fromJsonElement(json, Long::class.java)
                if (targetCallId != callId) {
                    val msg = "收到无效 callId: $targetCallId, 现在的 callId: $callId"
                    Timber.e(msg)
                    ApiLogger.info("$msg rejectCall")
                    return
                }
                // A rejection writes a call-record chat message with status 5 before posting state
                // 5.
                sendMessage(
                    Message(
                        6,
                        CallRecordMessage(callType, 5)
                    )
                )
                callStateLive.postValue(5)
            }

            //  主叫取消通话
            103 -> {
                val json = inMessage.body!!
                val targetCallId = JsonUtils.fromJsonElement(json, Long::class.java)
                if (targetCallId != callId) {
                    val msg = "收到无效 callId: $targetCallId, 现在的 callId: $callId"
                    Timber.e(msg)
                    ApiLogger.info("$msg cancelCall")
                    return
                }
                callStateLive.postValue(4)
            }

            // 挂断通话
            104 -> {
                val json = inMessage.body!!
                val call = JsonUtils.fromJsonElement(json, Call::class.java)
                if (call.id != callId) {
                    val msg = "收到无效 callId: ${call.id}, 现在的 callId: $callId"
                    Timber.e(msg)
                    ApiLogger.info("收到无效 callId:${call.id}, 现在的 callId:$callId hangUpCall")
                    return
                }
                // Cleared before the duplicate check, so a repeated hang-up also hides the loading
                // indicator.
                loadingLiveData.value = false

                // 重复的结束通知不处理
                if (callState == 3 && call.id == callId) {
                    Timber.w("呼叫已经结束, call:%s", call)
                    ApiLogger.info("多次收到呼叫结束消息 callId:${call.id} hangUpCall")
                    return
                }

                ApiLogger.info("收到挂断通话消息 callId:${call.id} hangUpCall")

                currentCall = call

                setCallState(3)
                // 设置花费金币或收入
                billText = if (isLiverView) {
                    "收入：${AppData.formatMoney(call.earnCoin)}元"
                } else {
                    String.format(
                        "花费：%d%s",
                        call.spendCoin,
                        AppData.appConfig!!.moneyName
                    )
                }

                // Requires both endAt and connectedAt to be non-null in the hang-up payload.
                durationText = formatCallDuration(
                    call.endAt!!,
                    call.connectedAt!!
                )

                // Only the side whose id equals the call's senderId sends the call-record message,
                // with status 3 and the duration in seconds.
                if (call.senderId == currentUser().id) {
                    sendMessage(
                        Message(
                            6,
                            CallRecordMessage(
                                callType,
                                3,
                                call.timeInSeconds()
                            )
                        )
                    )
                }

                launchWithLoading { HangUpUserRefreshTask()() }
            }
            // 刷新余额
            105 -> {
                val json = inMessage.body!!
                // The balance shown always follows the pushed money. The current user's own
                // buyCoin is overwritten only when they are not the liver, that is, when they are
                // the paying side.
                val moneyUpdate = JsonUtils.fromJsonElement(json, MoneyUpdate::class.java)
                balance = moneyUpdate.money
                refreshBalanceText()
                if (currentCall!!.liverId != AppData.currentUser!!.id) {
                    AppData.currentUser!!.buyCoin = moneyUpdate.money
                }
                refreshBalanceText()
            }
            107 -> {
                // Protocol 107 is forwarded to observers as result protocol 3.
                resultEvent.setValue(Response.protocol(3))
            }
        }
    }

    override fun register() {
        // Marked registered before super.register runs. A token is then fetched, and sessionToken
        // stays unchanged when the response is not successful.
        isRegistered = true
        super.register()

        launchWithLoading {
            val response = ApiProvider.otherApi.getToken()
            if (response.isSuccess) {
                sessionToken = response.data!!
            }
            response
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayNotificationEvent(event: PayNotificationEvent) {
        // Any payment notification reloads the current user; this view model is passed to the
        // task.
        launchWithLoading { RefreshCurrentUserTask(this)() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        // Chat is handled only while the call screen is the current activity and initCall has set
        // remoteUser.
        if (AppExitManager.currentActivity !is VideoCallActivity) {
            Timber.d("不在视频聊天中 ${event.message}")
            return
        }

        if (remoteUser == null) {
            return
        }

        val message = event.message

        // 不是当前聊天对象的消息
        if (message.getChatUserId(currentUser().id) != remoteUser!!.id) {
            Timber.d("收到不是聊天对象的记录${message}, ${remoteUser}")
            return
        }

        // Every accepted message is marked read, including protocols that are not appended below.
        launchWithLoading(false) {
            ApiProvider.chatApi.markRead(MarkReadRequest(remoteUser!!.id))
        }

        // Only protocols 1 and 7 reach the list. For a gift (7) with a non-blank svgaUrl, the URL
        // is also sent out as result protocol 6.
        if (message.protocol == 1 || message.protocol == 7) {
            appendMessage(message)
            if (message.protocol == 7) {
                val record = message.body as GiftRecordMessage
                if (!record.svgaUrl.isNullOrBlank()) {
                    resultEvent.setValue(Response.protocol(6, record.svgaUrl))
                }
            }
        }
    }
}
