/*
 * Runs the optional action first, then dismisses the dialog, exactly like the cancel listener.
 */
package app.call

import android.view.View

internal class ConfirmClickListener constructor(val dialog: BuyVipDialog, val action: (() -> Unit)?): View.OnClickListener {
	override fun onClick(view: View?) {
		action?.invoke()
		dialog.dismiss()
	}

}
