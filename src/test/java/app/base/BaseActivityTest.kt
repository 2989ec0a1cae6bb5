/*
 * Robolectric tests of BaseActivity through FormScreen, the smallest subclass. setup must give the
 * screen its binding and view model and register it with AppExitManager as the current activity.
 * The floating view must move to whichever screen resumes. DialogBuilder must show its texts and
 * run only the clicked button's action.
 */
package app.base

import android.view.View
import app.nav.AppExitManager
import app.nav.FloatingViewHelper
import app.ui.binding.EditFormBinding
import app.ui.binding.EditFormBindingImpl
import app.ui.dialog.DialogBuilder
import com.imuxuan.floatingview.FloatingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tech.telbebex.livechat.app.R

class FormViewModel : BaseViewModel()

/**
 * R.layout.base_url has to bind as EditFormBinding, which the first test checks through its Impl
 * class and et_base_url.
 */
class FormScreen : BaseActivity<FormViewModel, EditFormBinding>() {
    override fun getViewModelClass() = FormViewModel::class.java
    override fun provideLayoutId() = R.layout.base_url
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Test
    fun screenOpensWithItsViewModelAndBinding() {
        val screen = Robolectric.buildActivity(FormScreen::class.java).setup().get()
        assertTrue(screen.binding is EditFormBindingImpl)
        // A same-instance check: the binding's field is the very view in the window, not a
        // separately inflated copy.
        assertSame(screen.findViewById<View>(R.id.et_base_url), screen.binding.etBaseUrl)
        assertTrue(screen.viewModel is FormViewModel)
        assertTrue(AppExitManager.activities.contains(screen))
        assertSame(screen, AppExitManager.currentActivity)
    }

    @Test
    fun floatingViewFollowsTheResumedActivity() {
        val first = Robolectric.buildActivity(FormScreen::class.java).setup()
        FloatingViewHelper.showFloatingView(R.layout.float_red_packet, null)
        val bubble = FloatingView.get().view
        // The bubble is attached to the content view of the activity in front.
        assertSame(first.get().findViewById<View>(android.R.id.content), bubble.parent)
        // The first screen pauses before the second starts, as during navigation, and the bubble
        // must then move to the second screen's content view.
        first.pause()
        val second = Robolectric.buildActivity(FormScreen::class.java).setup().get()
        assertSame(second.findViewById<View>(android.R.id.content), bubble.parent)
    }

    @Test
    fun dialogShowsTextsAndRunsButtonActions() {
        val screen = Robolectric.buildActivity(FormScreen::class.java).setup().get()
        var confirmed = 0
        var cancelled = 0
        DialogBuilder(screen).setTitle("标题").setMessage("内容")
            .setPositiveButton("好") { confirmed++ }.setNegativeButton("不") { cancelled++ }.show()
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        // Each of the other texts appears exactly once. "好" is looked up separately so it can be
        // clicked.
        for (text in listOf("标题", "内容", "不")) {
            val found = ArrayList<View>()
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            assertEquals(text, 1, found.size)
        }
        val ok = ArrayList<View>()
        root.findViewsWithText(ok, "好", View.FIND_VIEWS_WITH_TEXT)
        ok[0].performClick()
        assertEquals(1, confirmed)
        assertEquals(0, cancelled)
        // One positive click runs its action once, leaves the negative action unrun, and dismisses
        // the dialog.
        assertFalse(dialog.isShowing)
    }
}
