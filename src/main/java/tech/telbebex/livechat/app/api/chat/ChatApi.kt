/*
 * Declares the Retrofit endpoint that posts a MarkReadRequest to chat/markRead as a suspend call.
 */
package tech.telbebex.livechat.app.api.chat

import retrofit2.http.Body
import retrofit2.http.POST
import tech.telbebex.livechat.app.api.Response

interface ChatApi {

    @POST("chat/markRead")
    suspend fun markRead(@Body request: MarkReadRequest): Response<Any>
}
