/*
 * No-argument action that finishes the held WelcomeActivity when invoked.
 */
package app.welcome

import tech.telbebex.livechat.app.other.WelcomeActivity

class WelcomeFinishAction(
    private val activity: WelcomeActivity
) : () -> Unit {

    override fun invoke() {
        activity.finish()
    }
}
