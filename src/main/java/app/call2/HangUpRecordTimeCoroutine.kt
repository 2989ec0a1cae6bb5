/*
 * Reports the call's start and end times for callId to the call API, only when both are set.
 */
package app.call2

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.CallRecordTime

suspend fun CallViewModel.hangUpRecordTimeCoroutine() {
    if (callStartTime != null && callEndTime != null) {
        ApiProvider.callApi.recordTime(
            CallRecordTime(callId, callStartTime!!, callEndTime!!)
        )
    }
}
