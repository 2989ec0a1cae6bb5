/*
 * Singleton function object that takes no arguments and does nothing when invoked.
 */
package app.gift

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
