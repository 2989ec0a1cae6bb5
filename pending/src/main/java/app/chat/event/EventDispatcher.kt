package app.chat.event

import timber.log.Timber

import app.nav.JsonUtils
import app.social.RedPacketWrapper
import app.user.UserUpdateEvent
import j.h.b.q_2
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.chat.PopupMessage
import tech.telbebex.livechat.app.api.chat.RedPacketMessage
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.websocket.Protocol

/**
 * Call is checked before chat, so a protocol matching both posts only a CallEvent; unmatched
 * protocols are silently dropped.
 */
fun dispatch(message: InMessage) {
    when {
        Protocol.isCall(message.protocol) -> {
            q.a.a.c.b().f(CallEvent(message))
        }
        Protocol.isChat(message.protocol) -> {
            q.a.a.c.b().f(ChatEvent(message))
        }
        message.protocol == 503 -> {
            // The body must be a q_2 holding a JSON string, or this cast throws.
            val s = JsonUtils.fromJsonElement(message.body as q_2, String::class.java)
            q.a.a.c.b().f(PopupEvent(PopupMessage(s, 1)))
        }
        message.protocol == 506 -> {
            q.a.a.c.b().f(UserUpdateEvent())
        }
        message.protocol == 510 -> {
            val r = JsonUtils.fromJsonElement(message.body as q_2, RedPacketMessage::class.java)
            q.a.a.c.b().f(RedPacketWrapper(r))
        }
    }
}

/**
 * When AppData.qtJs is null, nothing is sent and nothing is logged.
 */
fun sendWebSocket(message: Message<*>) {
    val qtJs = AppData.qtJs
    if (qtJs != null) {
        val json = JsonUtils.toJson(message)
        qtJs.runJs("web.sendWS", json)

        Timber.d("发送消息: $json")
    }
}
