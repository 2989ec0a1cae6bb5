package app.nav

import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiException
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.call.InviteRequest

/**
 * callType 1 selects the video screens; any other value is handled as voice.
 */
suspend fun inviteCall(
    receiverId: String,
    callType: Int
) {
    // res.data is only dereferenced on success and is asserted non-null there, so a success
    // response without data throws.
    // A network failure comes as ApiException; its message is shown like a refused invite's.
    val res = try {
        ApiProvider.callApi.invite(
            InviteRequest(receiverId, callType)
        )
    } catch (e: ApiException) {
        UiUtils.showToast(e.message)
        return
    }
    if (res.isSuccess) {
        Timber.d("当前通话类型%d", res.data!!.rtc)
        // rtc 0 opens the dialog activities; any other value opens the full call activities.
        if (res.data!!.rtc == Call.RTC_QINIU) {
            val callJsonString = JsonUtils.toJson(res.data!!)
            if (callType == Call.TYPE_VIDEO) {
                Nav.openVideoCallDialog(callJsonString)
            } else {
                Nav.openVoiceCallDialog(callJsonString)
            }
        } else {
            val callJsonString = JsonUtils.toJson(res.data!!)
            if (callType == Call.TYPE_VIDEO) {
                Nav.openVideoCall(callJsonString)
            } else {
                Nav.openVoiceCall(callJsonString)
            }
        }
    } else {
        // JsBridge2.navTo runs this on the main dispatcher, where a Looper already exists.
        UiUtils.showToast(res.message)

    }
}
