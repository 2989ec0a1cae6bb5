/*
 * Handles a crash reported through CrashHandler. onCrash posts the work to the main looper, which
 * sends it to ApiLogger. An ApiException is logged as its message and cause, anything else as
 * device fingerprint plus stack trace. The reporter then finishes the activities and opens home.
 */
package app.runtime

import timber.log.Timber

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.application.App
import app.nav.AppExitManager
import app.nav.DeviceUtils
import app.nav.Nav
import tech.telbebex.livechat.app.api.ApiException
import tech.telbebex.livechat.app.api.ApiLogger

class CrashReporter : CrashHandler.CrashListener {

    override fun onCrash(t: Thread?, e: Throwable) {
        Handler(Looper.getMainLooper()).post(CrashReportRunnable(e))
    }

    private class CrashReportRunnable(private val throwable: Throwable) : Runnable {

        override fun run() {
            try {
                Timber.e(throwable)
                if (throwable is ApiException) {
                    ApiLogger.error("系统错误\n" + "message: " + throwable.message + " \n cause: " + (throwable.cause?.message
                            ?: ""))
                } else {
                    ApiLogger.error("系统错误\ndeviceId: " + DeviceUtils.getDeviceFingerprint(App.context) + "\n" + Log.getStackTraceString(throwable))
                }
                AppExitManager.finishActivities(false)
                Nav.openHome()
            } catch (t: Throwable) {
                Timber.e(t)
            }
        }
    }
}
