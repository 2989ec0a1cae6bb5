/*
 * Checks the app's start-up path and its network plumbing against the server that AppHost holds.
 * The tests follow the splash screen through network errors, version upgrades and the home page.
 * They also cover log lines sent to the server, gzip answers through the shared OkHttp client, and
 * the crash report with a reopened home screen. Dialogs are awaited through dialogShows, which
 * matches them by the texts they show, and buttons are pressed by their labels with click.
 * AppHost.end runs after each test.
 */
package app.start

import android.content.Intent
import app.start.AppHost.click
import app.start.AppHost.latestDialog
import app.start.AppHost.texts
import app.start.AppHost.waitUntil
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.common.MainWebViewActivity
import tech.telbebex.livechat.app.other.WelcomeActivity
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {
    @After
    fun endApp() = AppHost.end()

    private val server get() = AppHost.server

    /**
     * True only when the newest dialog shows every given text; with no dialog the result is false.
     */
    private fun dialogShows(vararg shown: String) = latestDialog()?.let { texts(it.window!!.decorView).containsAll(shown.toList()) } == true

    @Test
    fun startRunsTheSplashToTheHomePage() {
        val home = AppHost.runToHome()
        assertTrue(home is MainWebViewActivity)
        assertEquals(server.homeUrl(), AppHost.lastUrl(AppHost.webView(home)))
        val user = AppData.currentUser!!
        assertEquals(server.users[user.id]!!.get("nickname").asString, user.nickname)
        // Every splash screen created must be finishing once home is up; an empty list also
        // passes.
        assertTrue(AppHost.activities.filterIsInstance<WelcomeActivity>().all { it.isFinishing })
    }

    @Test
    fun unreachableServerOffersRetryUntilItAnswers() {
        // Opening and closing a socket yields a free port, so nothing listens there until the
        // server starts on it.
        val port = ServerSocket(0).use { it.localPort }
        AppHost.server = ApiServer(port)
        val welcome = AppHost.launch("http://127.0.0.1:$port/api/app/")
        AppHost.allowPermissions(welcome)
        waitUntil("the network error") { dialogShows("网络异常", "网络异常，请重试") }
        // The server is started before retry is pressed, so the retry finds it answering.
        AppHost.server.start()
        click("重试")
        waitUntil("the page load") { AppHost.lastUrl(AppHost.webView(welcome)) != null }
        // The page's onReady call through the bridge is what the splash needs before it moves to
        // the home screen.
        AppHost.callPage(AppHost.webView(welcome), "qtJs", "onReady")
        waitUntil("the home screen") { AppHost.resumed() is MainWebViewActivity }
    }

    @Test
    fun cancellingTheNetworkErrorClosesTheSplash() {
        // No server ever starts on this port, so the error dialog stays until cancel closes the
        // splash.
        val port = ServerSocket(0).use { it.localPort }
        val welcome = AppHost.launch("http://127.0.0.1:$port/api/app/")
        AppHost.allowPermissions(welcome)
        waitUntil("the network error") { dialogShows("网络异常") }
        click("取消")
        waitUntil("the splash to close") { welcome.isFinishing }
    }

    @Test
    fun forcedUpgradeDownloadsTheApkAndOpensTheInstallerAfterAFailedTry() {
        server.latestVersion = "2.0.0"
        // The first download fails so the retry dialog appears; downloads work again before 确定 is
        // pressed.
        server.downloadsFail = true
        val welcome = AppHost.launch()
        AppHost.allowPermissions(welcome)
        waitUntil("the upgrade dialog") { dialogShows("版本升级", "升级", "取消") }
        click("升级")
        waitUntil("the failed download") { dialogShows("下载失败", "确定", "取消") }
        server.downloadsFail = false
        click("确定")
        // The installer is an ACTION_VIEW intent sent to another app, for an APK served through
        // the app's FileProvider.
        waitUntil("the installer") { AppHost.otherApps.any { it.action == Intent.ACTION_VIEW } }
        val install = AppHost.otherApps.last { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${AppHost.app.packageName}.fileprovider", install.data!!.authority)
        // The file named by the URI's last segment in the external cache must have exactly the
        // length of the server's APK.
        val apk = AppHost.app.externalCacheDir!!.resolve(install.data!!.lastPathSegment!!)
        assertEquals(server.apkSize.toLong(), apk.length())
    }

    @Test
    fun optionalUpgradeMayBePutOff() {
        // With 1.0.1 the dialog offers 先不升级 instead of the 取消 seen with 2.0.0.
        server.latestVersion = "1.0.1"
        val welcome = AppHost.launch()
        AppHost.allowPermissions(welcome)
        waitUntil("the upgrade dialog") { dialogShows("版本升级", "升级", "先不升级") }
        click("先不升级")
        // Putting the upgrade off goes on to load the home page with ?from=app appended.
        waitUntil("the page load") { AppHost.lastUrl(AppHost.webView(welcome)) == server.homeUrl() + "?from=app" }
    }

    @Test
    fun logLinesReachTheServer() {
        AppHost.runToHome()
        // Log lines reach the server prefixed with a level number: 0 for the start line and 2 for
        // a warning.
        assertTrue(server.logs.contains("0 APP 开始启动"))
        ApiLogger.warn("warn line")
        waitUntil("the log line") { server.logs.contains("2 warn line") }
    }

    @Test
    fun gzipAnswerReachesTheCallerUnchanged() {
        ApiProvider.init()
        // The body {"code":0} is gzipped and sent with Content-Encoding gzip; the client must hand
        // back the unzipped text.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("{\"code\":0}".toByteArray()) } }.toByteArray()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(200, gzipped.size.toLong())
            exchange.responseBody.use { it.write(gzipped) }
        }
        http.start()
        try {
            val call = ApiProvider.okHttpClient.newCall(Request.Builder().url("http://127.0.0.1:${http.address.port}/").build())
            assertEquals("{\"code\":0}", call.execute().body!!.string())
        } finally {
            // Stopping in finally frees the port even when the assert fails.
            http.stop(0)
        }
    }

    @Test
    fun backgroundCrashIsReportedAndTheAppReopensHome() {
        val home = AppHost.runToHome()
        // An uncaught exception on a plain thread must be reported in the server's logs and end
        // with a new home screen, which the !== home check tells apart from the old one.
        Thread { throw IllegalStateException("background crash") }.start()
        waitUntil("the crash report") { server.logs.any { it.contains("background crash") } }
        waitUntil("home again") { AppHost.resumed().let { it is MainWebViewActivity && it !== home } }
    }
}
