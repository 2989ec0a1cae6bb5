/*
 * Singleton no-argument action; each invocation calls Nav.openRecharge.
 */
package app.call2

import app.nav.Nav

object SetupAction : () -> Unit {

    override fun invoke() {
        Nav.openRecharge()
    }
}
