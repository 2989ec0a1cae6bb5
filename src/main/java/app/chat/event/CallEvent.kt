package app.chat.event

import tech.telbebex.livechat.app.api.chat.InMessage

/**
 * 通话事件
 */
class CallEvent(val inMessage: InMessage)
