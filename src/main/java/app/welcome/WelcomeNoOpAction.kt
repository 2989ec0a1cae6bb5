/*
 * Singleton no-argument action whose invoke does nothing, for places that require a callback.
 */
package app.welcome

object WelcomeNoOpAction : () -> Unit {

    override fun invoke() {
    }
}
