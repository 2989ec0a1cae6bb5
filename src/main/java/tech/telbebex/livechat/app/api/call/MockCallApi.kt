/*
 * Implements CallApi without calling anything. Each of the five suspend methods ignores its
 * request and returns a new Response built with no arguments.
 */
package tech.telbebex.livechat.app.api.call

import tech.telbebex.livechat.app.api.Response

class MockCallApi(val callApi: CallApi) : CallApi {
    override suspend fun checkVideo(check: VideoCallCheckRequest): Response<Any> {
        return Response()
    }

    override suspend fun checkVoice(check: VoiceCallCheckRequest): Response<Any> {
        return Response()
    }

    /**
     * invite likewise builds an argument-free Response, so no Call payload is supplied here.
     */
    override suspend fun invite(request: InviteRequest): Response<Call> {
        return Response()
    }

    override suspend fun keepAlive(alive: KeepAlive): Response<Any> {
        return Response()
    }

    override suspend fun recordTime(time: CallRecordTime): Response<Any> {
        return Response()
    }
}
