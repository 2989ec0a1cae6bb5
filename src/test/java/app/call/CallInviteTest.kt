/*
 * Checks that a video invite refused by the server and a voice invite sent after the server is
 * replaced each show their toast, and that neither leaves a call screen open.
 */
package app.call

import app.call2.BaseCallActivity
import app.start.AppHost
import app.start.AppHost.waitUntil
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CallInviteTest {
    @After
    fun endApp() = AppHost.end()

    private val server get() = AppHost.server

    @Test
    fun failedInviteShowsItsMessage() {
        // The liver is added with 2000 as its second argument, where the connecting calls in the
        // other tests use 10; this first invite is expected to meet the balance refusal.
        val liverId = server.calls.addLiver("小美", 2000, 5)["userId"].asString
        AppHost.runToHome()
        val page = AppData.qtJs!!.webView
        AppHost.callPage(page, "qtJs", "navTo", "qutao://call?callType=1&userId=$liverId")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "余额不足，请先充值" }
        // The second invite is sent only after AppHost.server has been replaced by a newly started
        // ApiServer, and it must end in the network-failure toast instead of the refusal.
        AppHost.server = ApiServer(0).start()
        AppHost.callPage(page, "qtJs", "navTo", "qutao://call?callType=2&userId=$liverId")
        waitUntil("the network failure") { ShadowToast.getTextOfLatestToast()?.startsWith("网络异常") == true }
        // After both failures, AppHost.activities may hold no call screen of either kind.
        assertTrue(AppHost.activities.none { it is BaseCallActivity<*, *> })
    }
}
