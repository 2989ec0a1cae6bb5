package app.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock
import tech.telbebex.livechat.app.app.MyApp
import java.time.Duration

/**
 * The start (README): `mvn -B test -Dtest=Start [-Dstart.seconds=N]` runs `MyApp` and its launcher against the API
 * stand-in to the home screen, printing what the app shows, then keeps the host running for N seconds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class Start {
    @Test
    fun run() {
        println("[host] API stand-in at ${AppHost.server.url()}")
        val home = AppHost.runToHome()
        println("[host] home: ${home.javaClass.simpleName} showing ${AppHost.lastUrl(AppHost.webView(home))}")
        // Integer.getInteger reads a JVM system property; when it is unset or unparsable it gives
        // 0, so the loop is skipped and the test ends at the home screen.
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 0)
        while (System.currentTimeMillis() < end) {
            // Each pass runs the host's pending work and then sleeps 100 ms, so N seconds comes to
            // about 10·N passes.
            AppHost.step()
            Thread.sleep(100)
            // Robolectric's clock stands still unless moved: it keeps pace with the host's, so delayed work runs.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        }
    }
}
