/*
 * A no-op singleton for wherever a () -> Unit callback is required.
 */
package app.install

object UnitFunction : () -> Unit {

    override fun invoke() {}
}
