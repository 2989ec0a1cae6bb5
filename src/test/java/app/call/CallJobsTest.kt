/*
 * Runs whole call flows in the app under Robolectric against the test API server's call service,
 * with a CallHost relaying signalling frames between the app's page and the user the test plays.
 * Each test adds a liver on the server and runs the app to its home page. Then, inside a CallHost
 * block, either the page invites or inviteAs invites the app's user, the call screen rings, and
 * the call is answered, rejected, cancelled or left to time out. Connected calls get a second RTC
 * engine from remoteEngine, so the server's signalling room sees two publishers, and heardMuted
 * gathers what that engine hears muted. use closes each CallHost, which ends any call still
 * ringing or running.
 */
package app.call

import app.call2.BaseCallActivity
import app.start.AppHost
import app.start.AppHost.waitUntil
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCEngineEventListener
import com.qiniu.droid.rtc.QNRTCSetting
import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNSourceType
import com.qiniu.droid.rtc.QNTrackInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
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
import android.app.KeyguardManager
import android.app.NotificationManager
import android.widget.AdapterView
import app.gift.GiftDialog
import app.nav.UiUtils
import app.ui.binding.UserProfileBinding
import app.ui.binding.VideoDialogBindingImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.telbebex.livechat.app.R
import android.view.KeyEvent
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.server.CallService
import timber.log.Timber
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class, shadows = [PageScripts::class, DeviceJpegEncoder::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CallJobsTest {
    /**
     * AppHost.end runs after every test, by which time the CallHost of the test has already been
     * closed by use.
     */
    @After
    fun endApp() = AppHost.end()

    private val server get() = AppHost.server

    /** A call parked by an earlier test's notification stays in the static AppData; each test starts without one. */
    @org.junit.Before
    fun noParkedCall() {
        AppData.startExtra = null
    }

    /**
     * The waits below poll this view model for the screen's callState, callId, times and texts.
     */
    private fun call(activity: BaseCallActivity<*, *>) = activity.viewModel

    /** The tracks that the played user's engine heard muted or unmuted, in order. */
    private val heardMuted = CopyOnWriteArrayList<QNTrackInfo>()

    /** The played user's engine: joins with its token and publishes a microphone and a camera once connected. */
    private fun remoteEngine(token: String): QNRTCEngine {
        // The engine is created on the main thread; the non-null assertion fails the test if
        // createEngine gives null.
        val engine = AppHost.onMain { QNRTCEngine.createEngine(AppHost.app, QNRTCSetting())!! }
        // A dynamic proxy answers every method of the listener interface, so only
        // onRemoteUserMuted needs code; its second argument is cast to the list of tracks whose
        // mute state changed.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(QNRTCEngineEventListener::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method.name == "onRemoteUserMuted") heardMuted.addAll(args[1] as List<QNTrackInfo>)
            null
        }
        engine.setEventListener(listener as QNRTCEngineEventListener)
        // Both tracks are master tracks, a microphone and a camera, which is why a video call that
        // publishes fully counts two tracks per user in the signalling room.
        val tracks = listOf(QNSourceType.AUDIO, QNSourceType.VIDEO_CAMERA).map { engine.createTrackInfoBuilder().setSourceType(it).setMaster(true).create() }
        engine.joinRoom(token)
        // publishTracks is called only once the room state reads CONNECTED.
        waitUntil("the played user's engine in the room") { engine.roomState == QNRoomState.CONNECTED }
        engine.publishTracks(tracks)
        return engine
    }

    /** The page asks for a video call with [liverId]; the caller's screen rings. */
    private fun videoCallFromThePage(liverId: String): VideoDialogActivity {
        // callType=1 asks for video, the same code that inviteAs takes for video.
        AppHost.callPage(AppData.qtJs!!.webView, "qtJs", "navTo", "qutao://call?callType=1&userId=$liverId")
        return ringing(VideoDialogActivity::class.java)
    }

    /** The call screen [type] opens, its permission prompt allowed, and rings. */
    private fun <T : BaseCallActivity<*, *>> ringing(type: Class<T>): T {
        // Only a screen of the requested type that is not finishing counts, so a screen from an
        // earlier call in the same test that is still closing is passed over.
        waitUntil("the call screen") { AppHost.activities.any { type.isInstance(it) && !it.isFinishing } }
        // last takes the newest matching screen when more than one is still listed.
        val screen = type.cast(AppHost.activities.last { type.isInstance(it) && !it.isFinishing })!!
        // The prompt comes only while a permission is still missing in this process.
        waitUntil("the permission prompt or the ring") { shadowOf(screen).lastRequestedPermission != null || call(screen).callState == 1 }
        // A state other than 1 means the wait above ended on the permission prompt, so the
        // permissions are granted and the screen goes on to ring.
        if (call(screen).callState != 1) AppHost.allowPermissions(screen)
        waitUntil("the call screen ringing") { call(screen).callState == 1 }
        return screen
    }

    @Test
    fun videoCallFromThePageRingsConnectsBothEnginesBillsAndEnds() {
        // The 10 given here is the amount this test later sees billed for the first minute and
        // recorded as the call's spendCoin.
        val liver = server.calls.addLiver("小美", 10, 5)
        val liverId = liver["userId"].asString
        AppHost.runToHome()
        // The balance is read from the server before the call, as the base for the billing checks.
        val coins = server.users[AppData.currentUser!!.id]!!["buyCoin"].asInt
        // use closes the host when the block ends, even on a failed assertion, which sends a
        // hang-up for any call still ringing or running.
        CallHost().use { host ->
            val screen = videoCallFromThePage(liverId)
            // The invite, protocol 100, is addressed to the liver rather than the signed-in user,
            // so CallHost keeps it in others instead of passing it to the page.
            waitUntil("the invite at the callee") { host.othersGot(100).isNotEmpty() }
            // single fails unless exactly one invite was pushed.
            val invite = host.othersGot(100).single()["body"].asJsonObject
            val callId = invite["id"].asLong
            // The liver accepts with protocol 101, addressed to the app's user, with the invite's
            // call id as its body.
            host.send(101, liverId, AppData.currentUser!!.id, callId)
            waitUntil("the call connected") { call(screen).callState == 2 }
            // The liver's engine joins the room with the token carried in the invite.
            val remote = remoteEngine(invite["token"].asString)
            val room = invite["channel"].asString
            // Both users publish a microphone and a camera, so each of the room's two entries must
            // hold two tracks.
            waitUntil("both engines publishing") { server.calls.signalling.room(room).values.map { it.size } == listOf(2, 2) }
            waitUntil("camera frames and the remote video") { call(screen).callStartTime != null && call(screen).callEndTime != null }
            // This wait gets a limit of 30; the balance text must show the starting coins less one
            // charge of 10.
            waitUntil("the first minute billed", 30) { call(screen).balanceText == "我的余额：${coins - 10}" }
            // Four chat lines, protocol 1, go from the liver to the app's user.
            for (line in listOf("你好", "在吗", "看到了", "再见")) host.send(1, liverId, AppData.currentUser!!.id, line)
            // A line appears as the sender's nickname, a colon and the text; only the last two
            // lines are compared.
            waitUntil("her chat lines") { screen.chatMessages.takeLast(2) == listOf("小美: 看到了", "小美: 再见") }
            // Past four lines the chat list grows.
            assertEquals(UiUtils.dpToPx(170), AppHost.onMain { (screen.binding as VideoDialogBindingImpl).lvMessages.layoutParams.height })

            // confirmEndCall(false) is called directly on the main thread to end the call from the
            // app's side.
            AppHost.onMain { screen.confirmEndCall(false) }
            waitUntil("the end screen") { call(screen).callState == 3 }
            // The server has closed the call once its record carries recordTime, so spendCoin and
            // the balance are checked only after that.
            waitUntil("the call's times recorded") { server.calls.calls[callId]!!.has("recordTime") }
            assertEquals(10, server.calls.calls[callId]!!["spendCoin"].asInt)
            assertEquals(coins - 10, server.users[AppData.currentUser!!.id]!!["buyCoin"].asInt)
            assertNotNull(call(screen).duration)
            // Once the app's engine leaves, only the liver remains among the room's publishers.
            waitUntil("the app's engine out of the room") { server.calls.signalling.room(room).keys == setOf(liverId) }
            // CallHost.close does not touch the played user's engine, so the test leaves the room
            // and destroys it itself.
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
            // The answer button is the parent of the TextView that shows the answer label; it is
            // clicked on the main thread.
            AppHost.onMain { (AppHost.views(screen.window.decorView, TextView::class.java).first { it.text == "接听" }.parent as View).performClick() }
            waitUntil("the call connected") { call(screen).callState == 2 }
            val remote = remoteEngine(invite["token"].asString)
            val room = invite["channel"].asString
            // The voice screen publishes its microphone only.
            waitUntil("both engines publishing") { server.calls.signalling.room(room).values.map { it.size }.sorted() == listOf(1, 2) }
            // Ten seconds of the microphone go to storage and to the voice check.
            val callId = invite["id"].asLong
            // server.checks is keyed by call id, and orEmpty covers the time before any check is
            // stored for this call.
            waitUntil("the voice check", 40) { server.checks[callId].orEmpty().any { it["type"].asString == "voice" } }
            // The liver hangs up with protocol 104 and the call id, which should move the app's
            // screen to its end state, 3.
            host.send(104, liverId, AppData.currentUser!!.id, callId)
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
            // Item 10 on the video screen's binding opens the gift panel.
            AppHost.onMain { (screen.binding as VideoDialogBindingImpl).onItemClick(10, null) }
            waitUntil("the gift panel") { screen.giftListDialog?.isShowing == true }
            val panel: GiftDialog = screen.giftListDialog!!
            // The panel's default views must be two pages of gifts.
            assertEquals(2, panel.defaultViews.size)
            AppHost.onMain {
                val grid = panel.defaultViews[0].findViewById<AdapterView<*>>(R.id.grid_view)!!
                // Picking position 5 in the first page's grid selects the gift, and item 5 on the
                // panel's binding then sends it.
                grid.onItemClickListener!!.onItemClick(grid, null, 5, 5)
                (panel.binding as UserProfileBinding).onItemClick(5, null)
            }
            // The selected gift costs 200, so the server balance must fall from coins to coins -
            // 200.
            waitUntil("the gift billed") { server.users[me]!!["buyCoin"].asInt == coins - 200 }
            // The stand-in's animation ends at once, and its dialog with it.
            waitUntil("its animation") { screen.svgaDialog?.let { it in ShadowDialog.getShownDialogs() } == true }
            waitUntil("the gift line") { screen.chatMessages.any { it.contains("赠送礼物\"钻戒\"x1") } }
            // Exactly one gift frame, protocol 7, must have reached the liver.
            assertEquals(1, host.othersGot(7).size)

            // A balance of 100 on the server is below the 200 the same gift costs, so the next
            // send must be refused.
            server.users[me]!!.addProperty("buyCoin", 100)
            AppHost.onMain { (panel.binding as UserProfileBinding).onItemClick(5, null) }
            // The refusal is a shown dialog whose texts include the balance-refusal message.
            waitUntil("the refusal") { ShadowDialog.getShownDialogs().any { it.isShowing && "余额不足，请先充值" in AppHost.texts(it.window!!.decorView) } }
            // The count is still one, so the refused gift sent no frame to the liver.
            assertEquals(1, host.othersGot(7).size)
        }
    }

    @Test
    fun inviteOnALockedScreenPostsANotificationThatOpensTheCall() {
        val liverId = server.calls.addLiver("小雪", 10, 5)["userId"].asString
        AppHost.runToHome()
        CallHost().use {
            val keyguard = AppHost.app.getSystemService(KeyguardManager::class.java)
            // With the keyguard locked, the invite is expected to appear as a notification rather
            // than a ringing screen.
            shadowOf(keyguard).setKeyguardLocked(true)
            // inviteAs posts as the liver with its uid cookie; type 1 asks for a video call.
            val invite = inviteAs(liverId, AppData.currentUser!!.id, 1)["data"].asJsonObject
            val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
            waitUntil("the notification") { notifications.allNotifications.isNotEmpty() }
            val notification = notifications.allNotifications.single()
            assertEquals("视频邀请", shadowOf(notification).contentTitle)
            // The saved intent is the one a tap on the notification would send, and it must carry
            // the notification id kept in AppData.
            val tap = shadowOf(notification.contentIntent).savedIntent
            assertEquals(AppData.notifyId, tap.getIntExtra("notifyId", 0))

            shadowOf(keyguard).setKeyguardLocked(false)
            // Permissions were granted at the start, so the splash asks nothing this time.
            val welcome = AppHost.start(tap)
            // The splash's WebView is taken so that the test can call the page's onReady on it.
            val web = AppHost.webView(welcome)
            waitUntil("the splash's page") { shadowOf(web).lastLoadedUrl != null }
            // Only after onReady is called on the splash's page does the parked call open its
            // ringing screen.
            AppHost.callPage(web, "qtJs", "onReady")
            // The ringing screen must be for the invited call's id.
            assertEquals(invite["id"].asLong, call(ringing(VideoDialogActivity::class.java)).callId)
            // Opening the call must also cancel its notification.
            waitUntil("the notification cancelled") { notifications.allNotifications.isEmpty() }
        }
    }

    /** The app's user is the liver here: her camera is checked, beautified from her setting, and her controls act on the call. */
    @Test
    fun livesVideoCallIsCheckedBeautifiedAndHerControlsMuteAndSwitchTheCamera() {
        // addLiver makes the record; isLiver false and buyCoin 1000 then turn it into a paying
        // caller.
        val caller = server.calls.addLiver("小明", 0, 0)
        caller.addProperty("isLiver", false)
        caller.addProperty("buyCoin", 1000)
        AppHost.runToHome()
        val me = AppData.currentUser!!.id
        // On the server the app's user becomes the liver, with a video price of 10 and beautify
        // level 2.
        server.users[me]!!.addProperty("isLiver", true)
        server.users[me]!!.addProperty("videoPrice", 10)
        server.users[me]!!.addProperty("beautify", 2)
        val logs = CopyOnWriteArrayList<String>()
        // The tree collects every log message, because the camera switch can be seen only in the
        // log.
        val logged = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logs.add(message) }
        }
        // The tree is removed in the finally block, so later tests do not log into this list.
        Timber.plant(logged)
        try {
            CallHost().use {
                val invite = inviteAs(caller["userId"].asString, me, 1)["data"].asJsonObject
                val screen = ringing(VideoDialogActivity::class.java)
                AppHost.onMain { (AppHost.views(screen.window.decorView, TextView::class.java).first { it.text == "接听" }.parent as View).performClick() }
                waitUntil("the call connected") { call(screen).callState == 2 }
                val remote = remoteEngine(invite["token"].asString)
                waitUntil("both engines publishing") { server.calls.signalling.room(invite["channel"].asString).values.map { it.size } == listOf(2, 2) }
                // Beautify level 2 must leave a face renderer set on the screen.
                assertNotNull("the FaceUnity renderer for beautify 2", screen.faceRenderer)
                // A second after the call starts, a camera frame goes to storage and to the video check.
                waitUntil("the video check") { server.checks[invite["id"].asLong].orEmpty().any { it["type"].asString == "video" } }
                val controls = screen.binding as VideoDialogBindingImpl

                // Item 9 mutes the microphone, which the played engine hears as an audio track
                // muted.
                AppHost.onMain { controls.onItemClick(9, null) }
                waitUntil("his side hears the microphone muted") { heardMuted.any { it.isAudio && it.isMuted } }
                // Item 5 turns the camera off, heard as a muted video track, and the layout mode
                // becomes 2.
                AppHost.onMain { controls.onItemClick(5, null) }
                waitUntil("his side sees the camera off") { heardMuted.lastOrNull()?.let { it.isVideo && it.isMuted } == true }
                assertEquals(2, screen.layoutMode)
                // Item 5 a second time turns the camera back on, and the layout mode returns to 0.
                AppHost.onMain { controls.onItemClick(5, null) }
                waitUntil("the camera on again") { heardMuted.last().let { it.isVideo && !it.isMuted } }
                assertEquals(0, screen.layoutMode)
                // Item 6 switches the camera; the only sign checked is the log line reporting that
                // the front camera is now false.
                AppHost.onMain { controls.onItemClick(6, null) }
                waitUntil("the back camera") { "切换摄像头完成, 前置:false" in logs }
                // Her call's voice check ends here too, before the next test's app would hear of its request.
                waitUntil("the voice check", 40) { server.checks[invite["id"].asLong].orEmpty().any { it["type"].asString == "voice" } }
                remote.leaveRoom()
                remote.destroy()
            }
        } finally {
            Timber.uproot(logged)
        }
    }

    /** A ringing call ends without a connection: the callee's reject, the caller's cancel and the ring timeout. */
    @Test
    fun ringingCallsEndByRejectCancelAndTimeout() {
        val liverId = server.calls.addLiver("小雨", 10, 5)["userId"].asString
        AppHost.runToHome()
        val me = AppData.currentUser!!.id
        CallHost().use { host ->
            val invite = inviteAs(liverId, me, 1)["data"].asJsonObject
            val incoming = ringing(VideoDialogActivity::class.java)
            // Back on the incoming screen asks for confirmation, and clicking the confirm button
            // rejects the call.
            AppHost.onMain { incoming.onKeyDown(KeyEvent.KEYCODE_BACK, null) }
            AppHost.click("确定")
            // The caller learns of the reject by protocol 102, whose body is this call's id.
            waitUntil("the caller told of the reject") { host.othersGot(102).any { it["body"].asLong == invite["id"].asLong } }
            // The server record of the call must now hold the REJECTED state.
            assertEquals(CallService.REJECTED, server.calls.calls[invite["id"].asLong]!!["state"].asInt)
            waitUntil("the screen closed") { incoming.isFinishing }

            val cancelled = videoCallFromThePage(liverId)
            // Back on the outgoing screen, followed by its confirm-cancel button, cancels the
            // call, which the callee learns of by protocol 103.
            AppHost.onMain { cancelled.onKeyDown(KeyEvent.KEYCODE_BACK, null) }
            AppHost.click("确认取消")
            waitUntil("the callee told of the cancel") { host.othersGot(103).size == 1 }
            // The cancelled call's id comes from its view model, since this call was invited from
            // the page.
            assertEquals(CallService.CANCELED, server.calls.calls[call(cancelled).callId]!!["state"].asInt)

            val unanswered = videoCallFromThePage(liverId)
            // Advancing the clock by 60 seconds takes the unanswered call past its ring timeout.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            // The timeout is also sent as protocol 103, so the count reaches 2, and the last frame
            // carries this call's id.
            waitUntil("the ring timeout") { host.othersGot(103).size == 2 }
            assertEquals(call(unanswered).callId, host.othersGot(103).last()["body"].asLong)
            waitUntil("its hint") { ShadowToast.getTextOfLatestToast() == "对方手机可能不在身边，建议稍后再次尝试或发文字消息留言" }
            // The unanswered screen has finished once its hint is shown.
            assertEquals(true, unanswered.isFinishing)
        }
    }
}
