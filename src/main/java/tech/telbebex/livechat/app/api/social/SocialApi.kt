/*
 * Retrofit interface. Each suspend call POSTs to its relative path, and sendGift sends
 * SendGiftRequest as the request body.
 */
package tech.telbebex.livechat.app.api.social

import retrofit2.http.Body
import retrofit2.http.POST

import tech.telbebex.livechat.app.api.Response

interface SocialApi {
    @POST("gift/query")
    suspend fun queryGift(): Response<List<Gift>>

    @POST("gift/send")
    suspend fun sendGift(@Body request: SendGiftRequest): Response<Any>

}
