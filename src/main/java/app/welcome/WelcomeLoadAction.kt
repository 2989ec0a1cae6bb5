/*
 * No-argument action that calls preLoad on the welcome activity's view model each time it runs.
 */
package app.welcome

import tech.telbebex.livechat.app.other.WelcomeActivity

class WelcomeLoadAction(
    private val activity: WelcomeActivity
) : () -> Unit {

    override fun invoke() {
        activity.viewModel.preLoad()
    }
}
