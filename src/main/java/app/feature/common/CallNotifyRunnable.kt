package app.feature.common

import app.nav.JsonUtils
import app.nav.Nav
import tech.telbebex.livechat.app.api.call.Call

class CallNotifyRunnable(private val callJson: String) : Runnable {
  override fun run() {
    // The raw JSON is also passed on.
    val call: Call = JsonUtils.fromJsonString(callJson, Call::class.java)
    Nav.startCall(call.type, callJson, true)
  }
}
