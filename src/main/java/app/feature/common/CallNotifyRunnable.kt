package app.feature.common

import app.nav.JsonUtils
import app.nav.Nav
import tech.telbebex.livechat.app.api.call.Call

class CallNotifyRunnable(private val callId: String) : Runnable {
  override fun run() {
    // callId holds the call as JSON; the raw string is also passed on.
    val call: Call = JsonUtils.fromJsonString(callId, Call::class.java)
    Nav.startCall(call.type, callId, true)
  }
}
