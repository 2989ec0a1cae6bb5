package app.social

import tech.telbebex.livechat.app.api.chat.RedPacketMessage

/**
 * 红包事件 (协议 510)
 */
class RedPacketWrapper(val message: RedPacketMessage)
