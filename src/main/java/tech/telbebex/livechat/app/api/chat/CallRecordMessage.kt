/*
 * Describes a call record in chat; getTimeStr hands its state and duration in seconds to
 * Call.timeStr for display.
 */
package tech.telbebex.livechat.app.api.chat

import tech.telbebex.livechat.app.api.call.Call

data class CallRecordMessage(
    var type: Int = 0,
    var state: Int = 0,
    var timeInSeconds: Int = 0,
    var isReceived: Boolean = false
) {
    fun getTimeStr(): String {
        return Call.timeStr(state, timeInSeconds)
    }
}
