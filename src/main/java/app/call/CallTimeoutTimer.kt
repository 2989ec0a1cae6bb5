/*
 * Countdown that ignores ticks and acts only when time runs out. For an incoming call it rejects
 * the call; for an outgoing call it sends a cancel record, finishes the activity, releases its
 * resources and shows a short toast.
 */
package app.call

import android.os.CountDownTimer
import android.widget.Toast
import app.call2.BaseCallActivity
import app.nav.UiUtils.showToast

class CallTimeoutTimer constructor(
	private val activity: BaseCallActivity<*, *>,
	millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
	override fun onTick(millisUntilFinished: Long) {}
	override fun onFinish() {
		if (activity.viewModel.incoming) {
			activity.rejectCall()
		} else {
			activity.sendCancelRecord()
			activity.finish()
			activity.releaseResources()
			showToast("对方手机可能不在身边，建议稍后再次尝试或发文字消息留言", Toast.LENGTH_SHORT)
		}
	}
}
