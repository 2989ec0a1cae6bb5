/*
 * Drives the app's web home screen end to end under Robolectric. Each test runs the app to its
 * home WebView through AppHost, then plays the page's part by calling the qtJs bridge or pushing
 * framed messages into it. Results are read from evaluated JavaScript, started intents, dialogs,
 * toasts and AppData fields. The looper runs in instrumentation mode, so the test thread polls
 * with waitUntil and reads app state through onMain while the app works on its main thread. Shared
 * state in AppData, RedPacketManager, the floating view and AppHost is reset after every test.
 */
package app.welcome

import android.content.Intent
import android.os.PowerManager
import android.os.Process
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import app.start.AppHost
import app.start.AppHost.callPage
import app.start.AppHost.click
import app.start.AppHost.latestDialog
import app.start.AppHost.onMain
import app.start.AppHost.texts
import app.start.AppHost.waitUntil
import app.social.RedPacketManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.imuxuan.floatingview.FloatingView
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.StartExtra
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.common.MainWebViewActivity
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.keepalive.OnePixelActivity
import timber.log.Timber
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/** The web jobs run from the start's home screen, the page's part played through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class WebTest {
    /**
     * Read through AppHost on each access, because a test may replace AppHost.server with another
     * instance.
     */
    private val server get() = AppHost.server
    /**
     * Numbers the callback names so that an answer meant for an earlier call is never taken for
     * the current one.
     */
    private var callbacks = 0

    /**
     * The last script the WebView was asked to run, read on the main thread; it is an empty string
     * when there is none.
     */
    private fun evaluated(web: WebView) = onMain { shadowOf(web).lastEvaluatedJavascript } ?: ""

    /** Calls [method] with a callback name of its own and returns what the bridge hands that callback. */
    private fun answer(web: WebView, method: String): String {
        val callback = "cb${++callbacks}"
        callPage(web, "qtJs", method, callback)
        // Matches only a reply of the form javascript: cbN(...) for this call's own callback name.
        waitUntil("$method's answer") { evaluated(web).startsWith("javascript: $callback(") }
        // The text between the first '(' and the last ');' is a JSON string literal. JSONTokener
        // unquotes it, and the cast fails if the bridge passed any other kind of JSON value.
        return JSONTokener(evaluated(web).substringAfter("(").substringBeforeLast(");")).nextValue() as String
    }

    /**
     * nextStartedActivity removes the intent it returns, so each start is seen only once; the
     * result is null when nothing was started.
     */
    private fun started(): Intent? = onMain { shadowOf(AppHost.app).nextStartedActivity }

    /** Waits for an activity that the app asked to start, without starting it as the host's step would. */
    private fun nextStarted(what: String): Intent {
        // Polls every 50 ms for up to 20 seconds, because the app starts activities from its own
        // thread.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            started()?.let { return it }
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
        // fail always throws; this throw only lets the function end without returning an Intent.
        throw AssertionError()
    }

    @After
    fun putAwayThePacketAndTheCall() {
        // Clears state that outlives the app instance, so the next test starts with no red packet,
        // a hidden floating view and no pending start extra.
        RedPacketManager.redPacket = null
        onMain { FloatingView.get().view?.visibility = View.GONE }
        AppData.startExtra = null
        AppHost.end()
    }

    /**
     * True only when a latest dialog exists and its texts include every given string; with no
     * dialog the result is false.
     */
    private fun dialogShows(vararg shown: String) =
        latestDialog()?.let { texts(it.window!!.decorView).containsAll(shown.toList()) } == true

    /**
     * Builds a frame with a nanoTime id, the protocol number, a sender that defaults to 2001 and
     * the current user as receiver. The body is serialised with the server's Gson, and the frame
     * is handed to the bridge's onMessage.
     */
    private fun frame(web: WebView, protocol: Int, body: Any, senderId: String = "2001") {
        val frame = JsonObject()
        frame.addProperty("id", System.nanoTime())
        frame.addProperty("protocol", protocol)
        frame.addProperty("senderId", senderId)
        frame.addProperty("receiverId", AppData.currentUser!!.id)
        frame.add("body", ApiServer.GSON.toJsonTree(body))
        callPage(web, "qtJs", "onMessage", frame.toString())
    }

    /**
     * A protocol 510 frame whose body runs from now until 3,600,000 ms (one hour) later and
     * carries the packet's url.
     */
    private fun redPacket(web: WebView, url: String) =
        frame(web, 510, mapOf("startTime" to Date(), "endTime" to Date(System.currentTimeMillis() + 3600_000), "url" to url))

    @Test
    fun bridgeCallsAnswerThePage() {
        val home = AppHost.runToHome() as MainWebViewActivity
        val web = AppHost.webView(home)
        // The home activity registers its WebView and bridge in AppData, and the bridge calls
        // below go through these shared references.
        assertSame(web, AppData.webView)
        assertSame(home.jsBridge, AppData.qtJs)
        assertEquals("1.0.0", answer(web, "getVersion"))
        assertEquals(AppData.currentUser!!.id, JSONObject(answer(web, "getCurrentUser")).getString("userId"))
        assertEquals("baidu", JSONObject(answer(web, "getAppInfo")).getString("appStore"))
        assertTrue(JSONObject(answer(web, "getDeviceInfo")).has("androidId"))
        // The height comes back as text; the test only checks that it parses as a non-negative
        // number.
        assertTrue(answer(web, "getStatusBarHeight").toInt() >= 0)

        // Content too long for a QR code: the failure's toast, and the progress goes away.
        callPage(web, "qtJs", "createQrCode", """{"content":"${"8".repeat(8000)}"}""")
        waitUntil("the QR failure") { ShadowToast.getTextOfLatestToast() == "生成二维码失败" }
        waitUntil("the progress to go") { !dialogShows("二维码生成中") }

        callPage(web, "qtJs", "setClip", "邀请码 8848")
        assertEquals("邀请码 8848", answer(web, "getClip"))
        // Writes 2 shl 20 = 2,097,152 bytes (2 MB) into the cache directory, so the reported size
        // is in megabytes. clearCache then answers with the size that is left, 0 Byte.
        File(home.cacheDir, "page.bin").writeBytes(ByteArray(2 shl 20))
        assertTrue(answer(web, "getCacheSize").endsWith("MB"))
        assertEquals("0 Byte", answer(web, "clearCache"))

        callPage(web, "qtJs", "setStatusBar", "dark")
        // "dark" means dark icons, which Android turns on with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so
        // that flag must be set.
        waitUntil("dark status bar icons") { home.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0 }
        callPage(web, "qtJs", "clearInstallInfo")
        assertTrue(MyApp.getPrefs().getBoolean("INSTALLED", false))
        callPage(web, "qtJs", "alert", "页面提示")
        waitUntil("the alert") { dialogShows("JS调用", "页面提示", "确定") }
        click("确定")

        // The page signs another user in: its blm_token cookie goes to the API, and that user's beauty settings load.
        val me = AppData.currentUser!!.id
        // Stores a nature filter at level 0.5 for the current user on the server, through a plain
        // POST carrying a uid cookie. This gives the app a saved setting to load after the switch
        // below.
        val beauty = URL(server.baseUrl() + "other/saveBeautySetting").openConnection() as HttpURLConnection
        beauty.requestMethod = "POST"
        beauty.doOutput = true
        beauty.setRequestProperty("Cookie", "uid=$me")
        beauty.outputStream.use { it.write("""{"skin":{},"shape":{},"filterName":"nature","filterLevel":0.5}""".toByteArray()) }
        assertEquals(200, beauty.responseCode)
        // The page's cookie is set on the server url before setCurrentUser; the call is expected
        // to copy it into the API cookie jar.
        CookieManager.getInstance().setCookie(server.url(), "blm_token=page-token")
        callPage(web, "qtJs", "setCurrentUser", """{"userId":"$me-2","nickname":"page"}""")
        assertEquals("$me-2", AppData.currentUser!!.id)
        // Queries the jar for the server's loopback host and port.
        val apiUrl = okhttp3.HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port()).build()
        assertTrue(ApiProvider.cookieJar.loadForRequest(apiUrl).any { it.name == "blm_token" && it.value == "page-token" })
        waitUntil("the user's beauty settings") { AppData.beautySetting.filterName == "nature" }
        // An empty user string signs out: currentUser becomes null and the jar holds no cookies
        // for that host.
        callPage(web, "qtJs", "setCurrentUser", "")
        assertEquals(null, AppData.currentUser)
        assertTrue(ApiProvider.cookieJar.loadForRequest(apiUrl).isEmpty())

        callPage(web, "qtJs", "openSettings")
        // openSettings starts an intent whose data is package: followed by the app's own package
        // name.
        assertEquals("package:${home.packageName}", started()!!.data.toString())
        callPage(web, "qtJs", "navTo", "qutao://beauty/setting")
        assertEquals("FUBeautyActivity", started()!!.component!!.className.substringAfterLast('.'))
        callPage(web, "qtJs", "requestBatteryWhiteList")
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started()!!.action)
        // Once the shadow PowerManager reports the app as exempt, the same call shows a notice
        // instead of starting the request screen.
        shadowOf(home.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(home.packageName, true)
        callPage(web, "qtJs", "requestBatteryWhiteList")
        waitUntil("the whitelist notice") { dialogShows("已加入电池白名单") }

        callPage(web, "qtJs", "checkUpgrade")
        waitUntil("the up-to-date notice") { ShadowToast.getTextOfLatestToast() == "已是最新版本，不用升级" }
        // The download and the installer are the start's (StartTest); here the page's check offers the upgrade.
        server.latestVersion = "1.0.1"
        callPage(web, "qtJs", "checkUpgrade")
        waitUntil("the upgrade dialog") { dialogShows("版本升级", "升级", "先不升级") }
        click("先不升级")
        callPage(web, "qtJs", "closeApp")
        // ShadowProcess records the kill of the app's own process instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun pushFramesReachTheirScreens() {
        val home = AppHost.runToHome()
        val web = AppHost.webView(home)
        // A protocol 503 frame shows its body in a system popup.
        frame(web, 503, "今晚八点系统维护")
        waitUntil("the popup") { dialogShows("系统提示", "今晚八点系统维护", "我知道了") }
        click("我知道了")
        // A protocol 1 frame from sender 3 is shown as a system message dialog.
        frame(web, 1, "您的认证已通过", senderId = "3")
        waitUntil("the system message") { dialogShows("系统消息", "您的认证已通过") }
        click("我知道了")
        val packet = server.url() + "h5/packet.html?id=1"
        redPacket(web, packet)
        waitUntil("the red packet") { RedPacketManager.redPacket?.url == packet }
        // The red packet's floating view must be shown and attached to the home screen's content
        // view.
        assertTrue(onMain { FloatingView.get().view.let { it.isShown && it.parent === home.findViewById(android.R.id.content) } })

        val call = """{"id":77,"type":1,"rtc":0,"senderId":"2001","receiverId":"${AppData.currentUser!!.id}"}"""
        // Stores a pending call with id 77 as the start extra. The cancel frame 103 that follows
        // carries the same id and must mark the stored call's JSON as canceled.
        AppData.startExtra = StartExtra(1, call)
        frame(web, 103, 77)
        waitUntil("the cancelled call") { AppData.startExtra!!.json.contains("\"canceled\":true") }
        // Frame 100 carries the call itself. The app then starts the video call screen with the
        // call's JSON as callJson, which nextStarted reads without launching the screen.
        frame(web, 100, JsonParser.parseString(call))
        val ring = nextStarted("the incoming call")
        assertEquals("VideoDialogActivity", ring.component!!.className.substringAfterLast('.'))
        assertEquals(77L, JSONObject(ring.getStringExtra("callJson")!!).getLong("id"))
    }

    @Test
    fun redPacketOpensItsPageWithTitleBackAndClose() {
        val home = AppHost.runToHome() as MainWebViewActivity
        val url = server.url() + "h5/packet.html?id=2"
        redPacket(AppHost.webView(home), url)
        waitUntil("the red packet") { RedPacketManager.redPacket?.url == url && FloatingView.get().view.isShown }
        // Each round the packet page must be a new activity, different from the one closed in the
        // round before. This proves the floating view reopens the page after both ways of leaving.
        var previous: WebViewActivity = home
        for (leave in listOf("back", "close")) {
            onMain { FloatingView.get().view.performClick() }
            waitUntil("the packet's page") { AppHost.resumed().let { it is WebViewActivity && it !== previous } }
            val page = AppHost.resumed() as WebViewActivity
            assertEquals(url, AppHost.lastUrl(page.binding.webView))
            assertEquals("红包", onMain { page.binding.titleView.text.toString() })
            // While the packet page is open, its bridge is the current one, and AppData.qtJs still
            // points at the home screen's bridge.
            assertSame(page.jsBridge, AppData.currentQtJs)
            assertSame(home.jsBridge, AppData.qtJs)
            // The floating view moves onto the open page's content view.
            assertTrue(onMain { FloatingView.get().view.parent === page.findViewById(android.R.id.content) })
            // The first round leaves with the back key, the second with the page's own close call
            // on the bridge.
            if (leave == "back") onMain { page.onBackPressed() } else callPage(page.binding.webView, "qtJs", "close")
            waitUntil("the page to close") { page.isFinishing }
            previous = page
        }
    }

    @Test
    fun apiErrorOnAWebScreenReachesThePageAsFrame502() {
        val home = AppHost.runToHome()
        val web = AppHost.webView(home)
        // Swaps AppHost.server for a new server on a free port. The assertion below expects the
        // next API call, made by setCurrentUser, to fail with code -2 and reach the page as frame
        // 502.
        AppHost.server = ApiServer(0).start()
        callPage(web, "qtJs", "setCurrentUser", """{"userId":"3003","nickname":"page"}""")
        // The error reaches the page through web.sendWS, with the frame passed as a JSON string
        // and unwrapped the same way as in answer.
        waitUntil("frame 502") { evaluated(web).startsWith("javascript: web.sendWS(") }
        val sent = JSONObject(JSONTokener(evaluated(web).substringAfter("(").substringBeforeLast(");")).nextValue() as String)
        assertEquals(502, sent.getInt("protocol"))
        assertTrue(sent.getString("body"), sent.getString("body").startsWith("系统错误： Response(code=-2, message=网络异常"))
    }

    @Test
    fun screenOffOpensTheOnePixelScreenAndTheTimerKeepsTheHomePageAlive() {
        val home = AppHost.runToHome()
        // A screen-off broadcast brings up an activity whose window is 1 by 1, and the screen-on
        // broadcast finishes it.
        AppHost.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitUntil("the one-pixel screen") { AppHost.resumed() is OnePixelActivity }
        val pixel = AppHost.resumed()!!
        assertEquals(1, pixel.window.attributes.width)
        assertEquals(1, pixel.window.attributes.height)
        AppHost.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitUntil("the one-pixel screen to close") { pixel.isFinishing }

        // A Timber tree that records the WebView held by AppData at the moment "WebView keepAlive"
        // is logged. The field is volatile so the polling test thread sees a write made on the
        // logging thread.
        val keptAlive = object : Timber.Tree() {
            @Volatile var web: WebView? = null
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message == "WebView keepAlive") web = AppData.webView
            }
        }
        Timber.plant(keptAlive)
        try {
            // Passes 15 in place of waitUntil's default limit, so that a timer tick has time to
            // fire.
            waitUntil("the keep-alive tick", 15) { keptAlive.web != null }
            assertSame(AppHost.webView(home), keptAlive.web)
        } finally {
            // The tree is uprooted even when the assertion fails, so it does not stay planted for
            // later tests.
            Timber.uproot(keptAlive)
        }
    }
}
