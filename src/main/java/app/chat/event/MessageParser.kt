/*
 * Wraps an InMessage in a Message and replaces its body with a value parsed from the JSON body,
 * picked by protocol number.
 */
package app.chat.event

import app.nav.JsonUtils
import com.google.gson.JsonElement
import java.util.Locale
import tech.telbebex.livechat.app.api.chat.CallRecordMessage
import tech.telbebex.livechat.app.api.chat.GiftRecordMessage
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.chat.Message

/**
 * 按协议号解析消息体: 1 文本, 6 通话记录, 7 礼物记录
 */
fun parse(inMessage: InMessage): Message<Any> {
    val message = Message<Any>(inMessage)

    when (message.protocol) {
        1 -> {
            // Every known protocol casts the body to JsonElement, so any other body type throws here.
            message.body = JsonUtils.fromJsonElement(inMessage.body as JsonElement, String::class.java)
        }
        6 -> {
            message.body = JsonUtils.fromJsonElement(inMessage.body as JsonElement, CallRecordMessage::class.java)
        }
        7 -> {
            message.body = JsonUtils.fromJsonElement(inMessage.body as JsonElement, GiftRecordMessage::class.java)
        }
        else -> {
            // Unknown protocols do not throw: the body becomes a string naming the number, e.g.
            // protocol 9 gives text ending in protocol:9, so callers must check the protocol
            // before trusting the body type.
            message.body = String.format(Locale.CHINA, "不支持的消息类型, protocol:%d", message.protocol)
        }
    }

    return message
}
