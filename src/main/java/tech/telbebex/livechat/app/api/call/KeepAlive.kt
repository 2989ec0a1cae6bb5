package tech.telbebex.livechat.app.api.call

/**
 * 聊天保活
 **/
data class KeepAlive(val callId: Long)
