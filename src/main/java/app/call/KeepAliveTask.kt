/*
 * Sends one keep-alive for the view model's call; each success moves startedAt to now, so failures
 * escalate only after 30 seconds without a success.
 */
package app.call

import timber.log.Timber

import java.util.Date
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.KeepAlive

class KeepAliveTask(private val viewModel: CallViewModel) {

    suspend operator fun invoke() {
        val res =
            ApiProvider.callApi.keepAlive(KeepAlive(viewModel.callId))
        if (res.isSuccess) {
            viewModel.startedAt = Date()
        } else if (Date().time - viewModel.startedAt.time >= 30 * 1000) {
            // No successful keep-alive for 30 seconds: log it and report a protocol error
            Timber.e("保活失败 callId: ${viewModel.callId}")
            ApiLogger.info("保活失败 callId: ${viewModel.callId}")
            // The error goes out on the view model's resultEvent; postValue may be called from a
            // background coroutine.
            viewModel.resultEvent.postValue(Response.protocol(7))
        }
    }
}
