package tech.telbebex.livechat.app.api.social

import r.m0.a
import r.m0.l_2

import tech.telbebex.livechat.app.api.Response

/**
 * MockSocialApi overrides both methods, so signature changes must match there.
 */
interface SocialApi {
    @l_2("gift/query")
    suspend fun queryGift(): Response<List<Gift>>

    @l_2("gift/send")
    suspend fun sendGift(@a request: SendGiftRequest): Response<Any>

}
