/*
 * Shows a toast saying whether the remote party muted or unmuted their audio.
 */
package app.call

import app.nav.UiUtils

class AudioMuteNotifier(private val muted: Boolean) : Runnable {
    override fun run() {
        if (muted) {
            UiUtils.showToast("对方关闭了声音")
        } else {
            UiUtils.showToast("对方打开了声音")
        }
    }
}
