/*
 * Tracks open activities and the foreground one so the app can close its screens and end its own
 * process. exitApp uses currentActivity as the context for stopping the two keep-alive services.
 * When it is null, only the process is killed.
 */
package app.nav

import android.app.Activity
import android.content.Intent
import android.os.Process
import tech.telbebex.livechat.app.keepalive.GrayService
import tech.telbebex.livechat.app.keepalive.WhiteService

object AppExitManager {
    val activities = mutableListOf<Activity>()
    var currentActivity: Activity? = null

    var started = false

    /**
     * Locks the list while iterating. With isDestroy true the current activity stays open;
     * otherwise every tracked activity is finished.
     */
    fun finishActivities(isDestroy: Boolean) {
        synchronized(activities) {
            activities.forEach { activity ->
                if (!(isDestroy && activity == currentActivity)) {
                    activity.finish()
                }
            }
        }
    }

    fun exitApp() {
        currentActivity?.apply {
            stopService(Intent(this, WhiteService::class.java))
            stopService(Intent(this, GrayService::class.java))
        }
        Process.killProcess(Process.myPid())
    }
}
