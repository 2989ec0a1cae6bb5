/*
 * Fetches a user's base info and posts it to resultEvent, tagged with protocol 5 through
 * Response.protocol. postValue lets this run off the main thread.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.user.GetBaseRequest

suspend fun CallViewModel.getCallUser(userId: String) {
    val response = ApiProvider.userApi.getBase(GetBaseRequest(userId))
    // The code, message and data are copied into a new Response before posting.
    resultEvent.postValue(
        Response.protocol(
            5, Response(
                response.code,
                response.message,
                response.data
            )
        )
    )
}
