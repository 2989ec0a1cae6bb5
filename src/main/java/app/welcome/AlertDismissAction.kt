/*
 * Callback object whose invoke does nothing, used as a placeholder action.
 */
package app.welcome

object AlertDismissAction : () -> Unit {
    override fun invoke() {

    }
}
