/*
 * Shared holder for the upgrade progress binding and dialog, null until accepted.
 */
package app.runtime

import app.ui.binding.ProgressBarBinding
import app.ui.dialog.DialogBuilder

object UpgradeViews {
    var layoutUpgradeBinding: ProgressBarBinding? = null
    var dialog: DialogBuilder? = null
}
