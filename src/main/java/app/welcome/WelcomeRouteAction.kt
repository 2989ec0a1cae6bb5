/*
 * No-argument action that calls WelcomeActivity.startUpgradeDownload with the held activity on
 * each invocation.
 */
package app.welcome

import tech.telbebex.livechat.app.other.WelcomeActivity

class WelcomeRouteAction(
    private val activity: WelcomeActivity
) : () -> Unit {

    override fun invoke() {
        WelcomeActivity.startUpgradeDownload(activity)
    }
}
