package app.welcome

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.other.FUBeautyActivity

@RunWith(RobolectricTestRunner::class)
class NavToTest {
    @Test
    fun onlyQutaoCommandsThatItKnowsOpenAScreen() {
        ApiProvider.init()
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", "about:blank")).setup().get()
        // Returns the class name of the activity this command started, or null when none was
        // started. nextStartedActivity also consumes the intent, so one command's start cannot
        // carry over into the next check.
        val opened = { cmd: String ->
            page.jsBridge!!.navTo(cmd)
            shadowOf(page).nextStartedActivity?.component?.className
        }
        for (cmd in listOf("qutao://beauty/setting", "qutao://beauty/setting?from=%E9%A6%96%E9%A1%B5&x", "qutao://beauty/setting?")) {
            assertEquals(cmd, FUBeautyActivity::class.java.name, opened(cmd))
        }
        for (cmd in listOf("", "beauty/setting", "https://x/qutao://beauty/setting", "qutao://beauty/settings", "qutao://unknown?a=1")) {
            assertEquals(cmd, null, opened(cmd))
        }
    }
}
