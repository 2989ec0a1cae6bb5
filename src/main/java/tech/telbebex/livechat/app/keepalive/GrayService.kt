package tech.telbebex.livechat.app.keepalive

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keep-alive service; AppExitManager.exitApp stops it before the process ends.
 */
class GrayService : Service() {
    /**
     * Binding is refused; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
