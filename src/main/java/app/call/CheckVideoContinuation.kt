/*
 * Suspend extension that sends the ViewModel's callId with the given image URL to
 * callApi.checkVideo and returns the response as is.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.VideoCallCheckRequest

suspend fun CallViewModel.checkVideo(imageUrl: String): Response<Any> {
    return ApiProvider.callApi.checkVideo(
        VideoCallCheckRequest(
            callId,
            imageUrl
        )
    )
}
