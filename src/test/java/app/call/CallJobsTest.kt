package app.call

import app.call2.BaseCallActivity
import app.start.AppHost
import app.start.AppHost.waitUntil
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCEngineEventListener
import com.qiniu.droid.rtc.QNRTCSetting
import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNSourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.dialog.VideoDialogActivity
import tech.telbebex.livechat.app.dialog.VoiceDialogActivity
import android.view.View
import android.widget.TextView
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import android.app.KeyguardManager
import android.app.NotificationManager
import android.widget.AdapterView
import app.gift.GiftDialog
import app.ui.binding.UserProfileBinding
import app.ui.binding.VideoDialogBinding2
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.telbebex.livechat.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class, shadows = [PageScripts::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CallJobsTest {
    private val server get() = AppHost.server

    /** A call parked by an earlier test's notification stays in the static AppData; each test starts without one. */
    @org.junit.Before
    fun noParkedCall() {
        AppData.startExtra = null
    }

    private fun call(activity: BaseCallActivity<*, *>) = BaseCallActivity.getViewModel(activity)

    /** The played user's engine: joins with its token and publishes a microphone and a camera once connected. */
    private fun remoteEngine(token: String): QNRTCEngine {
        val engine = AppHost.onMain { QNRTCEngine.createEngine(AppHost.app, QNRTCSetting())!! }
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(QNRTCEngineEventListener::class.java)) { _, _, _ -> null }
        engine.setEventListener(listener as QNRTCEngineEventListener)
        val tracks = listOf(QNSourceType.AUDIO, QNSourceType.VIDEO_CAMERA).map { engine.createTrackInfoBuilder().setSourceType(it).setMaster(true).create() }
        engine.joinRoom(token)
        waitUntil("the played user's engine in the room") { engine.roomState == QNRoomState.CONNECTED }
        engine.publishTracks(tracks)
        return engine
    }

    /** The played user's page asks for a call ([type] 1 video, 2 voice); the stand-in's answer. */
    private fun inviteAs(userId: String, receiverId: String, type: Int): JsonObject {
        val request = HttpRequest.newBuilder(URI(server.baseUrl() + "call/invite")).header("Cookie", "uid=$userId")
            .POST(HttpRequest.BodyPublishers.ofString("{\"receiverId\":\"$receiverId\",\"callType\":$type}")).build()
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).asJsonObject
    }

    /** The page asks for a video call with [liverId]; the caller's screen rings. */
    private fun videoCallFromThePage(liverId: String): VideoDialogActivity {
        AppHost.callPage(AppData.qtJs!!.webView, "qtJs", "navTo", "qutao://call?callType=1&userId=$liverId")
        return ringing(VideoDialogActivity::class.java)
    }

    /** The call screen [type] opens, its permission prompt allowed, and rings. */
    private fun <T : BaseCallActivity<*, *>> ringing(type: Class<T>): T {
        waitUntil("the call screen") { AppHost.activities.any { type.isInstance(it) } }
        val screen = type.cast(AppHost.activities.first { type.isInstance(it) })!!
        AppHost.allowPermissions(screen)
        waitUntil("the call screen ringing") { call(screen).callState == 1 }
        return screen
    }

    @Test
    fun videoCallFromThePageRingsConnectsBothEnginesBillsAndEnds() {
        val liver = server.calls.addLiver("小美", 10, 5)
        val liverId = liver["userId"].asString
        AppHost.runToHome()
        val coins = server.users[AppData.currentUser!!.id]!!["buyCoin"].asInt
        CallHost().use { host ->
            val screen = videoCallFromThePage(liverId)
            waitUntil("the invite at the callee") { host.othersGot(100).isNotEmpty() }
            val invite = host.othersGot(100).single()["body"].asJsonObject
            val callId = invite["id"].asLong
            host.send(101, liverId, AppData.currentUser!!.id, callId)
            waitUntil("the call connected") { call(screen).callState == 2 }
            val remote = remoteEngine(invite["token"].asString)
            val room = invite["channel"].asString
            waitUntil("both engines publishing") { server.calls.signalling.room(room).values.map { it.size } == listOf(2, 2) }
            waitUntil("camera frames and the remote video") { call(screen).callStartTime != null && call(screen).callEndTime != null }
            waitUntil("the first minute billed", 30) { call(screen).balanceText == "我的余额：${coins - 10}" }
            host.send(1, liverId, AppData.currentUser!!.id, "你好")
            waitUntil("her chat line") { screen.chatMessages.contains("小美: 你好") }

            AppHost.onMain { screen.confirmEndCall(false) }
            waitUntil("the end screen") { call(screen).callState == 3 }
            waitUntil("the call's times recorded") { server.calls.calls[callId]!!.has("recordTime") }
            assertEquals(10, server.calls.calls[callId]!!["spendCoin"].asInt)
            assertEquals(coins - 10, server.users[AppData.currentUser!!.id]!!["buyCoin"].asInt)
            assertNotNull(call(screen).duration)
            waitUntil("the app's engine out of the room") { server.calls.signalling.room(room).keys == setOf(liverId) }
            remote.leaveRoom()
            remote.destroy()
        }
    }

    @Test
    fun incomingVoiceCallIsAnsweredJoinsTheRoomAndEndsWhenTheCallerHangsUp() {
        val liverId = server.calls.addLiver("小雨", 10, 5)["userId"].asString
        AppHost.runToHome()
        CallHost().use { host ->
            val invite = inviteAs(liverId, AppData.currentUser!!.id, 2)["data"].asJsonObject
            val screen = ringing(VoiceDialogActivity::class.java)
            AppHost.onMain { (AppHost.views(screen.window.decorView, TextView::class.java).first { it.text == "接听" }.parent as View).performClick() }
            waitUntil("the call connected") { call(screen).callState == 2 }
            val remote = remoteEngine(invite["token"].asString)
            val room = invite["channel"].asString
            // The voice screen publishes its microphone only.
            waitUntil("both engines publishing") { server.calls.signalling.room(room).values.map { it.size }.sorted() == listOf(1, 2) }
            host.send(104, liverId, AppData.currentUser!!.id, invite["id"].asLong)
            waitUntil("the end screen") { call(screen).callState == 3 }
            remote.leaveRoom()
            remote.destroy()
        }
    }

    @Test
    fun giftPanelListsPagesAndASentGiftIsBilledAnimatedAndLined() {
        val liverId = server.calls.addLiver("小美", 10, 5)["userId"].asString
        AppHost.runToHome()
        val me = AppData.currentUser!!.id
        val coins = server.users[me]!!["buyCoin"].asInt
        CallHost().use { host ->
            val screen = videoCallFromThePage(liverId)
            waitUntil("the invite at the callee") { host.othersGot(100).isNotEmpty() }
            host.send(101, liverId, me, host.othersGot(100).single()["body"].asJsonObject["id"].asLong)
            waitUntil("the call connected") { call(screen).callState == 2 }
            AppHost.onMain { (screen.binding as VideoDialogBinding2).onItemClick(10, null) }
            waitUntil("the gift panel") { screen.giftListDialog?.isShowing == true }
            val panel: GiftDialog = screen.giftListDialog!!
            assertEquals(2, panel.defaultViews.size)
            AppHost.onMain {
                val grid = panel.defaultViews[0].findViewById<AdapterView<*>>(R.id.grid_view)!!
                grid.onItemClickListener!!.onItemClick(grid, null, 5, 5)
                (panel.binding as UserProfileBinding).onItemClick(5, null)
            }
            waitUntil("the gift billed") { server.users[me]!!["buyCoin"].asInt == coins - 200 }
            // The stand-in's animation ends at once, and its dialog with it.
            waitUntil("its animation") { screen.svgaDialog?.let { it in ShadowDialog.getShownDialogs() } == true }
            waitUntil("the gift line") { screen.chatMessages.any { it.contains("赠送礼物\"钻戒\"x1") } }
            assertEquals(1, host.othersGot(7).size)

            server.users[me]!!.addProperty("buyCoin", 100)
            AppHost.onMain { (panel.binding as UserProfileBinding).onItemClick(5, null) }
            waitUntil("the refusal") { ShadowDialog.getShownDialogs().any { it.isShowing && "余额不足，请先充值" in AppHost.texts(it.window!!.decorView) } }
            assertEquals(1, host.othersGot(7).size)
        }
    }

    @Test
    fun inviteOnALockedScreenPostsANotificationThatOpensTheCall() {
        val liverId = server.calls.addLiver("小雪", 10, 5)["userId"].asString
        AppHost.runToHome()
        CallHost().use {
            val keyguard = AppHost.app.getSystemService(KeyguardManager::class.java)
            shadowOf(keyguard).setKeyguardLocked(true)
            val invite = inviteAs(liverId, AppData.currentUser!!.id, 1)["data"].asJsonObject
            val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
            waitUntil("the notification") { notifications.allNotifications.isNotEmpty() }
            val notification = notifications.allNotifications.single()
            assertEquals("视频邀请", shadowOf(notification).contentTitle)
            val tap = shadowOf(notification.contentIntent).savedIntent
            assertEquals(AppData.notifyId, tap.getIntExtra("notifyId", 0))

            shadowOf(keyguard).setKeyguardLocked(false)
            // Permissions were granted at the start, so the splash asks nothing this time.
            val welcome = AppHost.start(tap)
            val web = AppHost.webView(welcome)
            waitUntil("the splash's page") { shadowOf(web).lastLoadedUrl != null }
            AppHost.callPage(web, "qtJs", "onReady")
            assertEquals(invite["id"].asLong, call(ringing(VideoDialogActivity::class.java)).callId)
            waitUntil("the notification cancelled") { notifications.allNotifications.isEmpty() }
        }
    }
}
