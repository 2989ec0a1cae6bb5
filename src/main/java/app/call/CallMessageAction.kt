/*
 * When invoked, sends a type 102 message carrying the call id back to the caller, then rejects the
 * call and opens the recharge page.
 */
package app.call

import app.chat.event.sendWebSocket
import app.nav.Nav
import tech.telbebex.livechat.app.api.chat.Message

class CallMessageAction constructor(val activity: CallActivity<*, *>): () -> Unit {
    override fun invoke() {
        // 发消息，挂电话，充钱
        val msg = Message(102, activity.viewModel.callId)
        // Sender and receiver are swapped from the current call; currentCall must be non-null or
        // the !! throws.
        msg.senderId = activity.viewModel.currentCall!!.receiverId
        msg.receiverId = activity.viewModel.currentCall!!.senderId
        sendWebSocket(msg)
        activity.rejectCall()
        Nav.openRecharge()
    }

}
