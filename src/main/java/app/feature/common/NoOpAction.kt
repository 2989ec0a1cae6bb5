/*
 * Click action that does nothing, for places that need a non-null handler.
 */
package app.feature.common

object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
