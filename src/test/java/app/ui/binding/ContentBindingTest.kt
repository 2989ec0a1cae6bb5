package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import app.ui.dialog.AlertViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.telbebex.livechat.app.R

@RunWith(RobolectricTestRunner::class)
class ContentBindingTest {
    @Test
    fun alertLayoutShowsTheBoundModel() {
        // The binding and the mapper find this layout by its literal id.
        assertEquals(2131427398, R.layout.dialog_alert)
        val context = RuntimeEnvironment.getApplication()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null)
        val binding = ContentBinding(null, view)

        binding.setViewModel(AlertViewModel("标题", "内容", "好", "不").apply { cancelable = true })
        binding.executePendingBindings()

        assertEquals("标题", binding.titleView.text.toString())
        assertEquals("内容", binding.contentView.text.toString())
        assertEquals("好", binding.cancelButton.text.toString())
        assertEquals(View.VISIBLE, binding.cancelButton.visibility)
        assertEquals(View.GONE, binding.confirmButton.visibility)
    }
}
