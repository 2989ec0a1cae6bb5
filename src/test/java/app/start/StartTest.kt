package app.start

import android.content.Intent
import app.start.AppHost.click
import app.start.AppHost.latestDialog
import app.start.AppHost.texts
import app.start.AppHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.common.MainWebViewActivity
import tech.telbebex.livechat.app.other.WelcomeActivity
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {
    private val server get() = AppHost.server

    private fun dialogShows(vararg shown: String) = latestDialog()?.let { texts(it.window!!.decorView).containsAll(shown.toList()) } == true

    @Test
    fun startRunsTheSplashToTheHomePage() {
        val home = AppHost.runToHome()
        assertTrue(home is MainWebViewActivity)
        assertEquals(server.homeUrl(), AppHost.lastUrl(AppHost.webView(home)))
        val user = AppData.currentUser!!
        assertEquals(server.users[user.id]!!.get("nickname").asString, user.nickname)
        assertTrue(AppHost.activities.filterIsInstance<WelcomeActivity>().all { it.isFinishing })
    }

    @Test
    fun unreachableServerOffersRetryUntilItAnswers() {
        val port = ServerSocket(0).use { it.localPort }
        AppHost.server = ApiServer(port)
        val welcome = AppHost.launch("http://127.0.0.1:$port/api/app/")
        AppHost.allowPermissions(welcome)
        waitUntil("the network error") { dialogShows("网络异常", "网络异常，请重试") }
        AppHost.server.start()
        click("重试")
        waitUntil("the page load") { AppHost.lastUrl(AppHost.webView(welcome)) != null }
        AppHost.callPage(AppHost.webView(welcome), "qtJs", "onReady")
        waitUntil("the home screen") { AppHost.resumed() is MainWebViewActivity }
    }

    @Test
    fun cancellingTheNetworkErrorClosesTheSplash() {
        val port = ServerSocket(0).use { it.localPort }
        val welcome = AppHost.launch("http://127.0.0.1:$port/api/app/")
        AppHost.allowPermissions(welcome)
        waitUntil("the network error") { dialogShows("网络异常") }
        click("取消")
        waitUntil("the splash to close") { welcome.isFinishing }
    }

    @Test
    fun forcedUpgradeDownloadsTheApkAndOpensTheInstaller() {
        server.latestVersion = "2.0.0"
        val welcome = AppHost.launch()
        AppHost.allowPermissions(welcome)
        waitUntil("the upgrade dialog") { dialogShows("版本升级", "升级", "取消") }
        click("升级")
        waitUntil("the installer") { shadowOf(AppHost.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(AppHost.app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = AppHost.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals(server.apkSize, apk.size)
    }

    @Test
    fun optionalUpgradeMayBePutOffAndAFailedDownloadOffersRetry() {
        server.latestVersion = "1.0.1"
        val welcome = AppHost.launch()
        AppHost.allowPermissions(welcome)
        waitUntil("the upgrade dialog") { dialogShows("版本升级", "升级", "先不升级") }
        server.downloadsFail = true
        click("升级")
        waitUntil("the failed download") { dialogShows("下载失败") }
        server.downloadsFail = false
        server.latestVersion = null
        val next = AppHost.launch()
        AppHost.allowPermissions(next)
        waitUntil("the page load") { AppHost.lastUrl(AppHost.webView(next)) != null }
    }

    @Test
    fun logLinesReachTheServer() {
        AppHost.runToHome()
        assertTrue(server.logs.contains("0 APP 开始启动"))
        ApiLogger.warn("warn line")
        waitUntil("the log line") { server.logs.contains("2 warn line") }
    }

    @Test
    fun crashesAreReportedAndTheAppReopensHome() {
        val home = AppHost.runToHome()
        Thread { throw IllegalStateException("background crash") }.start()
        waitUntil("the crash report") { server.logs.any { it.contains("background crash") } }
        waitUntil("home again") { AppHost.resumed().let { it is MainWebViewActivity && it !== home } }
        val reopened = AppHost.resumed()
        AppHost.onMain { android.os.Handler(android.os.Looper.getMainLooper()).post { throw IllegalStateException("main crash") } }
        waitUntil("the main-thread crash report") { server.logs.any { it.contains("main crash") } }
        waitUntil("home once more") { AppHost.resumed().let { it is MainWebViewActivity && it !== reopened } }
    }
}
