package app.social

import android.view.View
import app.nav.FloatingViewHelper
import app.nav.Nav
import com.imuxuan.floatingview.FloatingView
import java.util.Date
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.chat.RedPacketMessage

/**
 * 红包浮窗: 最近收到的红包, 点击打开红包页面, 结束后不再显示
 */
object RedPacketManager {
    var redPacket: RedPacketMessage? = null

    fun showRedPacket() {
        // Without a packet nothing shows.
        val packet = redPacket ?: return
        FloatingViewHelper.showFloatingView(R.layout.float_red_packet) {
            Nav.openWebView(packet.url, "红包", false)
        }
        // Made visible explicitly, since onActivityResume may have set it to GONE.
        FloatingView.get().view?.visibility = View.VISIBLE
    }

    /**
     * BaseActivity moves the floating view to each resumed activity; a packet that has ended is
     * hidden there.
     */
    fun onActivityResume() {
        val packet = redPacket ?: return
        // Checked against the device clock. The packet stays stored, so the view is hidden again
        // on every resume after endTime.
        if (packet.endTime.before(Date())) {
            FloatingView.get().view?.visibility = View.GONE
        }
    }
}
