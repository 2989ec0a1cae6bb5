/*
 * Runnable for the WebViewActivity that always makes the status bar transparent, then applies
 * light status bar styling when show is true and clears it when show is false.
 */
package app.feature.common

import app.io.clearLightStatusBar
import app.io.setLightStatusBar
import app.io.setTransparentStatusBar
import tech.telbebex.livechat.app.common.WebViewActivity

class LoadingToggleTask(
    private val activity: WebViewActivity,
    private val show: Boolean,
) : Runnable {

    override fun run() {
        activity.setTransparentStatusBar(true)
        if (show) {
            activity.setLightStatusBar()
        } else {
            activity.clearLightStatusBar()
        }
    }
}
