package app.chat.event

import tech.telbebex.livechat.app.api.chat.Message

/**
 * 消息事件
 */
class MessageEvent(val message: Message<Any>)
