/*
 * Declares Retrofit endpoints that each post a request body and suspend until a Response wrapping
 * one User arrives.
 */
package tech.telbebex.livechat.app.api.user

import retrofit2.http.Body
import retrofit2.http.POST

import tech.telbebex.livechat.app.api.Response

interface UserApi {

    @POST("user/getBase")
    suspend fun getBase(@Body req: GetBaseRequest): Response<User>

    @POST("user/get")
    suspend fun get(@Body req: GetRequest): Response<User>
}
