/*
 * Declares Retrofit suspend endpoints for starting and maintaining calls. Each posts a request
 * body and returns the shared Response envelope, and only invite carries a typed Call payload.
 */
package tech.telbebex.livechat.app.api.call

import retrofit2.http.POST

import retrofit2.http.Body

import tech.telbebex.livechat.app.api.Response

interface CallApi {
    @POST("call/invite")
    suspend fun invite(@Body req: InviteRequest): Response<Call>

    @POST("call/keepAlive")
    suspend fun keepAlive(@Body req: KeepAlive): Response<Any>


    @POST("call/checkVoice")
    suspend fun checkVoice(@Body req: VoiceCallCheckRequest): Response<Any>

    @POST("call/checkVideo")
    suspend fun checkVideo(@Body req: VideoCallCheckRequest): Response<Any>

    @POST("call/recordTime")
    suspend fun recordTime(@Body req: CallRecordTime): Response<Any>
}
