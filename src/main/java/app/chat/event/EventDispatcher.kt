/*
 * Turns each incoming message into at most one post on the default EventBus, chosen by its
 * protocol number, and sends outgoing messages as JSON through the script bridge kept in AppData.
 */
@file:JvmName("EventDispatcher")

package app.chat.event

import timber.log.Timber

import app.nav.JsonUtils
import app.social.RedPacketWrapper
import app.user.UserUpdateEvent
import com.google.gson.JsonElement
import org.greenrobot.eventbus.EventBus
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.chat.PopupMessage
import tech.telbebex.livechat.app.api.chat.RedPacketMessage
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.websocket.Protocol

/**
 * Branches are tried in order, so the call and chat checks win over the numeric cases; a protocol
 * matching none is dropped with no post and no log.
 */
fun dispatch(message: InMessage) {
    when {
        Protocol.isCall(message.protocol) -> {
            EventBus.getDefault().post(CallEvent(message))
        }
        Protocol.isChat(message.protocol) -> {
            EventBus.getDefault().post(ChatEvent(message))
        }
        message.protocol == 503 -> {
            // The body must be a JsonElement holding a JSON string, or this cast throws.
            val s = JsonUtils.fromJsonElement(message.body as JsonElement, String::class.java)
            EventBus.getDefault().post(PopupEvent(PopupMessage(s, 1)))
        }
        message.protocol == 506 -> {
            EventBus.getDefault().post(UserUpdateEvent())
        }
        message.protocol == 510 -> {
            // As with 503, the body must be a JsonElement or the cast throws; the parsed red
            // packet is posted inside a wrapper.
            val r = JsonUtils.fromJsonElement(message.body as JsonElement, RedPacketMessage::class.java)
            EventBus.getDefault().post(RedPacketWrapper(r))
        }
    }
}

fun sendWebSocket(message: Message<*>) {
    // Copied into a local so the null check and the call see the same bridge; while it is null the
    // message is silently not sent.
    val qtJs = AppData.qtJs
    if (qtJs != null) {
        val json = JsonUtils.toJson(message)
        qtJs.runJs("web.sendWS", json)

        Timber.d("发送消息: $json")
    }
}
