package tech.telbebex.livechat.app.api.user

import r.m0.l_2
import retrofit2.http.Body

import tech.telbebex.livechat.app.api.Response

/**
 * Both calls are suspend functions and return the same User model wrapped in Response.
 */
interface UserApi {

    @l_2("user/getBase")
    suspend fun getBase(@Body req: GetBaseRequest): Response<User>

    @l_2("user/get")
    suspend fun get(@Body req: GetRequest): Response<User>
}
