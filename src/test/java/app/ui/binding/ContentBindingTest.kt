/*
 * Checks binding classes against real inflated layouts under Robolectric. Each test inflates a
 * layout with no parent and wraps its root in a binding. It then sets a variable and reads the
 * views only after executePendingBindings has pushed the values into them. The last test fixes
 * resource ids to exact numbers, so any change to the resources shows up as a failure there.
 */
package app.ui.binding

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import app.ui.dialog.AlertViewModel
import app.ui.dialog.Indicator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R

@RunWith(RobolectricTestRunner::class)
class ContentBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * With a null parent, the root gets no layout params from a container; the bindings need only
     * the view tree.
     */
    private fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, null)

    @Test
    fun alertLayoutShowsTheBoundModel() {
        val binding = ContentBinding(null, inflate(R.layout.dialog_alert))

        // showConfirm is set on the model before binding. The assertions below then expect the
        // confirm button VISIBLE and the cancel button GONE, even though a fourth label is passed.
        binding.setViewModel(AlertViewModel("标题", "内容", "好", "不").apply { showConfirm = true })
        // Bound values are applied lazily, so without this call the views would still hold the
        // layout's own text.
        binding.executePendingBindings()

        assertEquals("标题", binding.titleView.text.toString())
        assertEquals("内容", binding.contentView.text.toString())
        assertEquals("好", binding.confirmButton.text.toString())
        assertEquals(View.VISIBLE, binding.confirmButton.visibility)
        assertEquals(View.GONE, binding.cancelButton.visibility)
    }

    @Test
    fun variablesReachTheirViewsByTheirIds() {
        val line = TextItemBinding(null, inflate(R.layout.layout_item_roommsg))
        // setVariable goes by the BR id rather than a typed setter, which checks that BR.value is
        // routed to nameText.
        line.setVariable(BR.value, "你好")
        line.executePendingBindings()
        assertEquals("你好", line.nameText.text.toString())

        val dot = SelectedBackgroundBinding(null, inflate(R.layout.item_indicator))
        dot.setVariable(BR.indicator, Indicator(true))
        dot.executePendingBindings()
        // Robolectric's shadow bitmap remembers the resource it was decoded from, so the
        // background set by the binding can be matched to indicator_selected. The cast requires
        // that background to be a BitmapDrawable.
        assertEquals(R.drawable.indicator_selected,
            shadowOf((dot.backgroundView.background as BitmapDrawable).bitmap).createdFromResId)
    }

    @Test
    fun literalResourceIdsArePinned() {
        // The bindings and DataBinderMapperImpl use these values as literals.
        assertEquals(listOf(2131427362, 2131427398, 2131427474, 2131231393, 2131165640, 2131820820, 2131034446),
            listOf(R.layout.activity_video_call, R.layout.dialog_alert, R.layout.popup_webview, R.id.webview,
                R.drawable.indicator_selected, R.style.Theme_SvgaDialog, R.color.nav_text_light))
    }
}
