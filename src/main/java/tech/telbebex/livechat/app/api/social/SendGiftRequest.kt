package tech.telbebex.livechat.app.api.social

/**
 * Body for sending a gift: type, bizId, userId, gift and count. Only gift lacks a default, so it
 * must be passed.
 */
data class SendGiftRequest(
    val type: Int = TYPE_COMMON,
    val bizId: Long = 0,
    val userId: String = "",
    val gift: Gift,
    val count: Int = 0
) {
    companion object {
        const val TYPE_COMMON = 0x01
        const val TYPE_DYNAMIC = 0x02
    }
}
