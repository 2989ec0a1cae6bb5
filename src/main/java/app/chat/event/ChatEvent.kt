package app.chat.event

import tech.telbebex.livechat.app.api.chat.InMessage

/**
 * 聊天事件
 */
class ChatEvent(val inMessage: InMessage)
