/*
 * Holds the state of one voice or video call and its in-call chat, and updates it from socket
 * events delivered on the event bus. bindCall fills the fields from a Call and sets state 1.
 * Protocol 101 moves the call to state 2 through updatePriceText, and 104 moves it to state 3 with
 * the duration and earnings. Protocols 102 and 103 post rejected (5) and cancelled (4) to
 * callStatus. Events 101 to 104 are ignored unless their id matches callId. Balance changes go
 * through updateBalanceText into balanceLiveData, and chat messages from the current peer are
 * appended to messageData.
 */
package app.call2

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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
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
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class CallViewModel: BaseViewModel() {
    /**
     * Set by register only when getToken succeeds; otherwise it keeps its previous value.
     */
    var token: String? = null
    var callToken: String? = null
    var duration: String? = null
    var earningsText: String? = null
    var callStartTime: Date? = null
    var callEndTime: Date? = null
    var videoUrl: String = ""
    var createdAt: Date = Date()
    /**
     * Every call-control event is compared with this id, so messages about an earlier call are
     * dropped.
     */
    var callId: Long = 0
    var callUserId: String = ""
    var callType: Int = 0  // 通话类型：视频 音频
    var coverUrl: String = ""
    var avatar: String = ""
    var nickname: String = ""
    @JvmField
    var callUserNick: String = ""
    @JvmField
    var isChatHidden = false
    @JvmField
    var isSideBarHidden = true
    @JvmField
    var isCameraOff = false
    @JvmField
    var isMuted = false
    @JvmField
    var isSpeakerOn = false
    var incoming = false
    var isLiverView = false // 是否主播视角
    var balance = 0 // 金额
    /**
     * Only setCallState writes this, so it holds 1, 2 or 3. The values 4 and 5 reach callStatus
     * alone, through postValue.
     */
    @JvmField
    var callState = 0 // 1：呼叫中 2：接通 3：通话结束
    var tipText: String = ""
    @JvmField
    var price: Int = 0 // 每分钟价格
    /**
     * Starts at 0 before bindCall. setCallState sets it directly, while the cancel and reject
     * paths post it.
     */
    val callStatus = MutableLiveData<Int>(0) // 1：呼叫中 2：接通 3：结束 4：取消 5：拒绝

    @JvmField
    var callUser: User? = null

    var call: Call? = null
    @JvmField
    var balanceText: String = ""
    val balanceLiveData: MutableLiveData<String> = MutableLiveData()
    var priceText: String = ""
    /**
     * Holds one list that is mutated in place and posted again, so observers always receive the
     * same instance.
     */
    val messageData: MutableLiveData<MutableList<Message<Any>>> = MutableLiveData(ArrayList())


    /**
     * The block returns the response to launchWithLoading. The token is stored only on success.
     */
    override fun register() {
        isRegistered = true

        super.register()
        launchWithLoading {
            val response = ApiProvider.otherApi.getToken()
            if (response.isSuccess) {
                token = response.data!!
            }
            response
        }
    }

    /**
     * 追加消息
     */
    fun appendMessage(message: Message<Any>) {
        // Needs bindCall to have run first, because callUser is dereferenced with !! and would
        // throw if it were still null.
        val messages = messageData.value!!
        message.chatUser = ChatUser(callUser!!)
        message.currentUser = currentUser()
        messages.add(message)
        // sendMessage appends from its IO coroutine.
        messageData.postValue(messages)
    }

    /**
     * 当前用户
     */
    fun currentUser(): User {
        return AppData.currentUser!!
    }

    /**
     * 发送消息
     */
    fun sendMessage(message: Message<Any>) {
        launchWithLoading(false) {
            // The timestamp, sender and receiver are stamped here, just before the socket send, so
            // callers pass only the protocol and body.
            message.createdAt = Date()
            message.senderId = currentUser().id
            message.receiverId = call!!.callUserId(currentUser().id)
            sendWebSocket(message)
            // 添加消息
            appendMessage(message)
        }
    }

    /**
     * 打电话信息
     * @param call Call
     * @param isCalled Boolean true:来电，false:打电话
     * @param isLiverView Boolean 是主播视角
     */
    fun bindCall(call: Call, isCalled: Boolean, isLiverView: Boolean) {
        Timber.d("呼叫信息, call:%s", call)
        this.call = call
        this.callId = call.id
        this.callUserId = call.channel
        this.callType = call.type
        this.price = call.price
        incoming = isCalled
        this.isLiverView = isLiverView;
        this.callUser = call.getCallUser(currentUser().id)
        this.callUserNick = call.callUserNick(currentUser().id)
        this.coverUrl = call.cover
        this.callToken = call.token
        // The video comes from whichever side is a liver. If the receiver is not one, the sender's
        // video is used.
        val videoUser = if (call.receiver!!.isLiver) call.receiver else call.sender
        videoUrl = videoUser!!.video
        if (isCalled) {
            avatar = call.sender!!.avatar
            nickname = call.sender!!.nickname
            // Only type 1 gets the video invitation text; any other type gets the voice text.
            if (callType == 1) {
                tipText = "邀请你进行视频通话"
            } else {
                tipText = "邀请你进行语音通话"
            }
        } else {
            avatar = call.receiver!!.avatar
            nickname = call.receiver!!.nickname
            tipText = "等待对方接听"
        }
        // The balance shown is the paying side's buyCoin. If the liver placed the call (liverId ==
        // senderId), the receiver's coins are used; otherwise the sender's are.
        balance = if (call.liverId == call.senderId) {
            call.receiver!!.buyCoin;
        } else {
            call.sender!!.buyCoin
        }
        updateBalanceText()

        setCallState(1)
    }

    /**
     * Uses setValue, so it must be called on the main thread, as the MAIN-mode subscribers do.
     */
    fun setCallState(newState: Int) {
        callState = newState
        callStatus.value = newState
    }

    /**
     * Runs when the peer connects and sets state 2 before the labels are built. A liver sees the
     * peer's nickname. A caller sees the rate: with price 30, the label reads 价格：30 followed by
     * moneyName and /分钟.
     */
    fun updatePriceText() {
        setCallState(2)
        if (isLiverView) {
            priceText = "昵称：" + nickname
        } else {
            priceText = String.format("价格：%d%s/分钟", price, AppData.appConfig!!.moneyName)
        }
        updateBalanceText()
    }

    fun updateBalanceText() {
        if (isLiverView) {
            balanceText = String.format("Ta的余额：%d", balance)
        } else {
            // On the paying side, the current bridge is notified of the user, and the other bridge
            // is notified too when it is a different object, so neither is told twice.
            AppData.currentQtJs?.let { it.notifyUserChanged(AppData.currentUser!!) }
            if (AppData.qtJs != AppData.currentQtJs)
                AppData.qtJs?.let { it.notifyUserChanged(AppData.currentUser!!) }
            balanceText = String.format("我的余额：%d", balance)
        }
        // Also called from IO coroutines (getCurrentUserCoroutine), so both are posted.
        balanceLiveData.postValue(balanceText)
        // Every balance refresh also posts a protocol-4 result on resultEvent.
        resultEvent.postValue(Response.protocol(4))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CallEvent) {
        val message = event.inMessage
        when (message.protocol) {
            101 -> {
                // 对方接通
                val connectCallId = JsonUtils.fromJsonElement(message.body!!, Long::class.java)
                // A connect for a different call is logged locally and remotely, then ignored.
                if (connectCallId != callId) {
                    "收到无效 callId: $connectCallId, 现在的 callId: $callId".let {
                        Timber.e(it)
                        ApiLogger.info("$it connectCall")
                    }
                    return
                }
                // A connect that arrives after this side cancelled (status 4) is answered with a
                // 502 message instead of moving to state 2.
                if (callStatus.value != 4) {
                    updatePriceText()
                    return
                }
                Timber.d("呼叫已取消, callId: $connectCallId")
                sendWebSocket(Message<Any>(502, "呼叫已取消, callId: $connectCallId"))
            }
            102 -> {
                // 对方拒绝

                val rejectCallId = JsonUtils.fromJsonElement(message.body!!, Long::class.java)
                if (rejectCallId != callId) {
                    "收到无效 callId: $rejectCallId, 现在的 callId: $callId".let {
                        Timber.e(it)
                        ApiLogger.info("$it rejectCall")
                    }
                    return
                }

                // A rejection is written into the chat as a call record with status 5 before
                // callStatus changes.
                val messageBody = CallRecordMessage(callType, 5)
                sendMessage(Message<Any>(6, messageBody))
                callStatus.postValue(5)
            }
            103 -> {
                // 对方取消
                val cancelCallId = JsonUtils.fromJsonElement(message.body!!, Long::class.java)
                if (cancelCallId != callId) {
                    "收到无效 callId: $cancelCallId, 现在的 callId: $callId".let {
                        Timber.e(it)
                        ApiLogger.info("$it cancelCall")
                    }
                    return
                }

                callStatus.postValue(4)
            }
            104 -> {
                // 通话挂断

                val hangUpCall = JsonUtils.fromJsonElement(message.body!!, Call::class.java)

                if (hangUpCall.id != callId) {
                    Timber.e("收到无效 callId: ${hangUpCall.id}, 现在的 callId: $callId")
                    ApiLogger.info("收到无效 callId:${hangUpCall.id}, 现在的 callId:$callId hangUpCall")
                    return
                }

                // 通话结束
                loadingLiveData.value = false
                // A repeated hang-up for the same call stops here after clearing the loading flag,
                // so the record and the syncs run once per call.
                if (callState == 3 && hangUpCall.id == callId) {
                    Timber.w("呼叫已经结束, call:%s", hangUpCall)
                    ApiLogger.info("多次收到呼叫结束消息 callId:${hangUpCall.id} hangUpCall")
                    return
                }
                ApiLogger.info("收到挂断通话消息 callId:${hangUpCall.id} hangUpCall")

                // The call is replaced with the hang-up copy, which carries the final coins and
                // timestamps.
                call = hangUpCall
                setCallState(3)
                // 余额 收入
                earningsText =
                    if (isLiverView) "收入：${AppData.formatMoney(hangUpCall.earnCoin)}元" else String.format("花费：%d%s", hangUpCall.spendCoin, AppData.appConfig!!.moneyName)
                // Requires both endAt and connectedAt to be present in the hang-up body.
                duration = formatCallDuration(hangUpCall.endAt!!, hangUpCall.connectedAt!!)
                // Only the side that placed the call writes the ended-call record, so the chat
                // gets a single record.
                if (hangUpCall.senderId == currentUser().id) {
                    sendMessage(Message<Any>(6, CallRecordMessage(callType, 3, hangUpCall.timeInSeconds())))
                }
                // The user sync and the duration recording are launched as separate jobs.
                launchWithLoading { hangUpUserSyncCoroutine() }
                launchWithLoading { hangUpRecordTimeCoroutine() }
            }
            105 -> {
                val call = JsonUtils.fromJsonElement(message.body!!, MoneyUpdate::class.java)
                // The balance is set from the pushed amount. The local user's buyCoin changes only
                // when the current user is not the liver.
                balance = call.money
                updateBalanceText()
                if (this.call!!.liverId != AppData.currentUser!!.id) {
                    AppData.currentUser!!.buyCoin = call.money
                }
                updateBalanceText()
            }
            107 -> {
                // Protocol 107 is only forwarded as a protocol-3 result.
                resultEvent.setValue(Response.protocol(3))
            }
            else -> {
            }
        }
    }

    /**
     * 刷新支付消息通知
     * @param payEvent PayNotificationEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayNotificationEvent(payEvent: PayNotificationEvent) {
        // Any payment notification reloads the current user, which refreshes the balance through
        // getCurrentUserCoroutine.
        launchWithLoading { getCurrentUserCoroutine() }
    }


    /**
     * 接收消息事件
     * @param messageEvent MessageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Chat is ignored unless the call screen is in front.
        if (AppExitManager.currentActivity !is VideoDialogActivity) {
            Timber.d("不在视频聊天中 ${messageEvent.message}")
            return
        }
        if (callUser == null) {
            return
        }
        val message = messageEvent.message

        // Only messages exchanged with the current call peer get past this check.
        if (message.getChatUserId(currentUser().id) != callUser!!.id) {
            Timber.d("收到不是聊天对象的记录$message, $callUser")
            return
        }
        // 标记消息已读
        launchWithLoading(false) {
            ApiProvider.chatApi.markRead(MarkReadRequest(callUser!!.id))
        }
        when (message.protocol) {
            1, 7 -> {
                // 添加消息
                appendMessage(message)
                if (message.protocol == 7) {
                    // A gift message's body is cast to GiftRecordMessage. A non-blank animation
                    // URL is sent on as a protocol-6 result.
                    val giftRecord = message.body as GiftRecordMessage
                    if (!giftRecord.svgaUrl.isNullOrBlank()) {
                        resultEvent.setValue(Response.protocol(6, giftRecord.svgaUrl))
                    }
                }
            }
            else -> {
            }
        }
    }
}
