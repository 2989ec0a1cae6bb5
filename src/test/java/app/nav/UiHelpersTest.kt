/*
 * Checks small UI helpers, each against a plain or fragment activity: the progress dialog, a
 * debounced click listener, the permission builder when access is already granted, finishing
 * activities except the current one, a posted notification, and the started-activity count behind
 * AppExitManager.started.
 */
package app.nav

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.io.showNotification
import app.runtime.ActivityTracker
import app.widget.DebouncedClickListener
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UiHelpersTest {
    @Test
    fun progressShowsItsLabelUntilDismissed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The label is checked in the dialog's view tree below, not just the dialog's presence.
        UiUtils.showProgress(activity, "数据处理中")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val label = ArrayList<View>()
        dialog.window!!.decorView.findViewsWithText(label, "数据处理中", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, label.size)
        // Dismissal is reached through the helper alone, without a reference to the dialog.
        UiUtils.dismissProgress()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun debouncedClickOnAViewWithAFrameworkIdRunsOnce() {
        // Uses a framework id, which the test expects the listener to handle like any other view.
        val view = View(RuntimeEnvironment.getApplication()).apply { id = android.R.id.button1 }
        var clicks = 0
        view.setOnClickListener(DebouncedClickListener { clicks++ })
        view.performClick()
        // The second click comes at the same clock time, so it falls inside the debounce window
        // and is dropped.
        view.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun grantedPermissionsRunOnGranted() {
        // Granted before asking, so no prompt is shown and onGranted runs before askPermissions
        // returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var granted = emptyList<String>()
        PermissionRequestBuilder(activity)
            .setPermissions(listOf(Manifest.permission.CAMERA))
            .setOnGranted { granted = it.accepted }
            .askPermissions()
        assertEquals(listOf(Manifest.permission.CAMERA), granted)
    }

    @Test
    fun finishingForDestroyKeepsTheCurrentActivity() {
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        // These are shared statics; the end of the test empties them, so other tests don't see
        // these activities.
        AppExitManager.activities.addAll(listOf(current, other))
        AppExitManager.currentActivity = current
        // true means finishing for destroy, which keeps the current activity and finishes the
        // rest.
        AppExitManager.finishActivities(true)
        assertFalse(current.isFinishing)
        assertTrue(other.isFinishing)
        AppExitManager.activities.clear()
        AppExitManager.currentActivity = null
    }

    @Test
    fun callNotificationIsPosted() {
        val app = RuntimeEnvironment.getApplication()
        showNotification(app, "视频邀请", "邀请你视频", Intent(app, Activity::class.java))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also requires that exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("视频邀请", shadowOf(notification).contentTitle)
    }

    @Test
    fun foregroundEndsWhenTheLastActivityStops() {
        val tracker = ActivityTracker()
        // Built but not set up: the tracker needs only the activity object, not its lifecycle.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        tracker.onActivityStarted(activity)
        // Two starts of the same activity count twice, so one stop still leaves the app started.
        tracker.onActivityStarted(activity)
        tracker.onActivityStopped(activity)
        assertTrue(AppExitManager.started)
        // The second stop brings the count to zero and ends the foreground.
        tracker.onActivityStopped(activity)
        assertFalse(AppExitManager.started)
    }
}
