package app.call

import android.graphics.Rect
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.telbebex.livechat.app.R

/**
 * The call screens, their wait and end layers, the upgrade progress, the gift panel and a gift, each inflated through
 * its binding and laid out on a 1080x1920 phone (360x640 dp): every view is shown (each is shown in some state) and
 * every empty text gets a word, as bound values would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CallLayoutsTest {
    /**
     * The theme wrapper lets theme attributes in the layouts resolve when they are inflated.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun callScreensShowEachControlWithoutOverlaps() {
        val problems = listOf(R.layout.activity_video_dialog, R.layout.activity_voice_dialog,
            R.layout.activity_video_call, R.layout.activity_voice_call, R.layout.layout_upgrade).flatMap { check(it, 1080) }
        assertEquals(emptyList<String>(), problems)
    }

    @Test
    fun giftPanelShowsEachControlWithoutOverlaps() {
        // The panel, and one cell of its four-column grid.
        assertEquals(emptyList<String>(), check(R.layout.dialog_gift_bottom, 1080) + check(R.layout.item_gift, 270))
    }

    /** What a user would miss on the layout: controls without size, image or word, and views lying over others. */
    private fun check(layout: Int, width: Int): List<String> {
        val name = context.resources.getResourceEntryName(layout)
        // Inflated without a parent, so only the exact measure specs below size the root.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), layout, null, false)
        binding.executePendingBindings()
        // Work the bindings post to the main looper runs now, before visibility is forced below.
        shadowOf(Looper.getMainLooper()).idle()
        val views = AppHost.views(binding.root, View::class.java)
        // Forced after the bindings have run, so a view they hide is still laid out and checked.
        views.forEach { it.visibility = View.VISIBLE }
        // The label check runs before the filler text below, so an empty neighbour never counts as
        // a label.
        val problems = views.filter { it is ImageView && it.isClickable && it.drawable == null && !label(it) }
            .map { "$name: ${describe(it)} shows no image and has no label" }.toMutableList()
        views.filter { it is TextView && it.text.isEmpty() }.forEach { (it as TextView).text = "文字" }
        // The height is always 1920; the width is 1080 for a screen, or 270 for a gift cell (one
        // quarter of 1080).
        binding.root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        binding.root.layout(0, 0, width, 1920)

        problems += views.filter { (it is ImageView || it is TextView || it.isClickable) && (it.width == 0 || it.height == 0) }
            .map { "$name: ${describe(it)} has no size" }
        // Leaves of one layer (the screen, or a wait or end layer that the bindings show over it) do not overlap, but
        // the video that fills the screen lies under them, and the small video over it.
        val screen = rect(binding.root)
        // Only childless views with a non-empty rect are compared; a view left with no size is
        // reported by the size check instead.
        val leaves = views.filter { (it !is ViewGroup || it.childCount == 0) && !rect(it).isEmpty }
        // Each unordered pair is compared once: b only runs over views after a.
        for ((i, a) in leaves.withIndex()) for (b in leaves.drop(i + 1)) {
            // Pairs inside video are exempt, as is any pair where one side is a video exactly
            // covering the root.
            val onVideo = video(a) && video(b) || listOf(a, b).any { video(it) && rect(it) == screen }
            if (layer(a) == layer(b) && !onVideo && Rect.intersects(rect(a), rect(b))) {
                problems += "$name: ${describe(a)} overlaps ${describe(b)}"
            }
        }
        return problems
    }

    /** A word beside the image: a plain TextView without id. */
    private fun label(view: View): Boolean {
        val parent = view.parent as ViewGroup
        val i = parent.indexOfChild(view)
        // getChildAt gives null past either end, so a first or last child just has one neighbour
        // to look at.
        return listOf(i - 1, i + 1).mapNotNull { parent.getChildAt(it) }
            .any { it is TextView && it !is Button && it.id == View.NO_ID && it.text.isNotEmpty() }
    }

    /**
     * True also for anything nested at any depth in a FrameLayout; the walk stops at the root,
     * whose parent is not a View.
     */
    private fun video(view: View): Boolean =
        view is FrameLayout || view is SurfaceView || view is VideoView || (view.parent as? View)?.let(::video) == true

    /** The binding root that the view lies in: the screen's, or an include's. */
    private fun layer(view: View): View =
        if (DataBindingUtil.getBinding<ViewDataBinding>(view) != null) view else layer(view.parent as View)

    /**
     * Root coordinates, from the sum of left and top up the parent chain, e.g. left 10 inside a
     * parent at left 20 gives x 30; scroll and translation are not counted.
     */
    private fun rect(view: View): Rect {
        var x = view.left
        var y = view.top
        var parent = view.parent
        while (parent is View) {
            x += parent.left
            y += parent.top
            parent = parent.parent
        }
        return Rect(x, y, x + view.width, y + view.height)
    }

    private fun describe(view: View): String {
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text ?: (view.contentDescription ?: "")
        return "${view.javaClass.simpleName} $id '$text' ${rect(view).toShortString()}"
    }
}
