/*
 * Click listener that closes its activity by calling finish on every click.
 */
package app.cert.detect

import android.view.View
import tech.telbebex.livechat.app.cert.LiveDetectionActivity

class CloseClickListener(val activity: LiveDetectionActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.finish()
    }
}
