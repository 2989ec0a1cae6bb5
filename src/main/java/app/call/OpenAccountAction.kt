/*
 * Rejects the call, then, only if AppData.qtJs is set, runs web.toInner with "/account".
 */
package app.call

import tech.telbebex.livechat.app.app.AppData

class OpenAccountAction constructor(val activity: CallActivity<*, *>): () -> Unit {
    override fun invoke() {
        activity.rejectCall()
        AppData.qtJs?.runJs("web.toInner", "/account")
    }

}
