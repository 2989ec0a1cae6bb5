/*
 * Sends a keep-alive for callId, stamping createdAt on success; failures only matter once 30
 * seconds pass since that stamp.
 */
package app.call2

import java.util.Date
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.KeepAlive
import timber.log.Timber

suspend fun CallViewModel.keepAliveCoroutine() {
    val res =
        ApiProvider.callApi.keepAlive(KeepAlive(callId))
    if (res.isSuccess) {
        createdAt = Date()
    } else {

        //保活失败超过30秒，发送协议异常结果
        if (Date().time - createdAt.time >= 30 * 1000) {
            Timber.e("保活失败 callId: $callId")
            ApiLogger.info("保活失败 callId: $callId")
            // A failure here does not reset createdAt, so every later failed keep-alive also posts
            // protocol result 7.
            resultEvent.postValue(Response.protocol(7))
        }
    }
}
