/*
 * Counts activities that are started but not yet stopped and mirrors that into
 * AppExitManager.started. Registered as lifecycle callbacks, it sets the flag on every start and
 * clears it when a stop brings the count to zero or below.
 */
package app.runtime

import timber.log.Timber

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.nav.AppExitManager

class ActivityTracker : Application.ActivityLifecycleCallbacks {

    @JvmField
    var activityCount: Int = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }


    override fun onActivityStarted(activity: Activity) {
        ++activityCount
        AppExitManager.started = true
        Timber.d("onActivityStarted activityCount: %d, foreground: %b", activityCount, AppExitManager.started)
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        --activityCount
        Timber.d("onActivityStopped activityCount: %d, foreground: %b", activityCount, AppExitManager.started)
        // Uses <= 0 so a stop with no matching start, which pushes the count negative, still
        // clears the flag.
        if (activityCount <= 0) {
            AppExitManager.started = false
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
