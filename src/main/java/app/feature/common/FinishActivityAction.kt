/*
 * Click action that finishes the activity AppExitManager reports as current, if there is one.
 */
package app.feature.common

import app.nav.AppExitManager

object FinishActivityAction : () -> Unit {
  override fun invoke() {
    AppExitManager.currentActivity?.finish()
  }
}
