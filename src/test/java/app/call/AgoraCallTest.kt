package app.call

import android.view.ViewGroup
import android.widget.TextView
import app.start.AppHost
import app.start.AppHost.onMain
import app.start.AppHost.waitUntil
import app.ui.binding.VideoCallBinding
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.CallService
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.call.VideoCallActivity
import tech.telbebex.livechat.app.call.VoiceCallActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * J16: an invitation on the Agora stack (`rtc` 1) from the push server's incoming frame to the end screen, and the ring
 * timeout on both sides. The page's socket and its push server are played by [CallHost]; the inviting liver is a second
 * Agora engine in the same channel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class, shadows = [PageScripts::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class AgoraCallTest {
    @After
    fun endApp() = AppHost.end()

    @Test
    fun videoCallFromTheIncomingFrameToTheEndScreen() {
        call(Call.TYPE_VIDEO) { screen ->
            screen as VideoCallActivity
            // The remote video appears only after the inviter's engine has joined and published;
            // its view is tagged with her uid.
            waitUntil("the inviter's video") { screen.binding.flVideoRemote.childCount == 1 }
            assertEquals(peerId, onMain { screen.remoteVideoView.tag })
            // The inviter's video fills the screen, the app's own lies small over it.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, onMain { screen.binding.flVideoRemote.layoutParams.width })
            // This is the inviter's engine decoding the app's camera, so it proves the app
            // publishes video too.
            waitUntil("the invited user's video at the inviter") { "video ${me()}" in peerSaw }
            // The user's own line shows once sent, before any reply.
            onMain { screen.binding.etChat.setText("你好"); (screen.binding as VideoCallBinding).btnSend.performClick() }
            waitUntil("the user's own line") { screen.binding.lvMessages.adapter.count == 1 }
            assertEquals("${AppData.currentUser!!.nickname}: 你好", onMain { screen.binding.lvMessages.adapter.getItem(0) })
        }
    }

    @Test
    fun voiceCallFromTheIncomingFrameToTheEndScreen() {
        call(Call.TYPE_VOICE) { assertTrue(it is VoiceCallActivity) }
    }

    /** A ringing call that nobody answers for 60 s: the invited side rejects it (102), the inviter cancels it (103). */
    @Test
    fun ringTimeoutEndsEachSideWithItsOwnAction() {
        // The liver's "rtc" field selects the Agora stack for calls she takes part in.
        val liverId = AppHost.server.calls.addLiver("邀请人", 10, 5).apply { addProperty("rtc", Call.RTC_AGORA) }["userId"].asString
        AppHost.runToHome()
        CallHost().use { host ->
            val invite = inviteAs(liverId, AppData.currentUser!!.id, Call.TYPE_VOICE)["data"].asJsonObject
            ringing()
            // The ringing screen uses the shadow clock for its timeout, so 60 s pass at once.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            waitUntil("the inviter told of the reject") { host.othersGot(102).size == 1 }
            assertEquals(CallService.REJECTED, AppHost.server.calls.calls[invite["id"].asLong]!!["state"].asInt)

            // Second half: the app's user now invites the same liver from the page, and nobody
            // answers.
            AppHost.callPage(AppData.qtJs!!.webView, "qtJs", "navTo", "qutao://call?callType=2&userId=$liverId")
            val inviter = ringing().viewModel as CallViewModel
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            waitUntil("the invitee told of the cancel") { host.othersGot(103).size == 1 }
            assertEquals(CallService.CANCELED, AppHost.server.calls.calls[inviter.callId]!!["state"].asInt)
            // The inviter's timeout sends a cancel, not another reject, so the count of 102 frames
            // stays at one.
            assertEquals(1, host.othersGot(102).size)
        }
    }

    /**
     * Written from the peer engine's callbacks and read by the test thread.
     */
    private val peerSaw = CopyOnWriteArrayList<String>()
    private var peerId = 0

    private fun me() = AppData.currentUser!!.id.toInt()

    /**
     * The liver's invitation rings, the app's user answers while she is in the channel, [talk] runs, and she hangs up:
     * the end screen shows the call's bill, and her engine saw the app's user join once and leave once.
     */
    private fun call(type: Int, talk: (CallActivity<*, *>) -> Unit) {
        val liver = AppHost.server.calls.addLiver("邀请人", 10, 5).apply { addProperty("rtc", Call.RTC_AGORA) }
        peerId = liver["userId"].asInt
        AppHost.runToHome()
        CallHost().use { host ->
            val invite = inviteAs(peerId.toString(), AppData.currentUser!!.id, type)["data"].asJsonObject
            // The played liver's own engine records, by uid, who joined, left or sent decoded
            // video.
            val peer = RtcEngine.create(AppHost.app, AppData.appConfig!!.agoraAppId, object : IRtcEngineEventHandler() {
                override fun onUserJoined(uid: Int, elapsed: Int) { peerSaw.add("joined $uid") }
                override fun onUserOffline(uid: Int, reason: Int) { peerSaw.add("left $uid") }
                override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) { peerSaw.add("video $uid") }
            })
            // Only the video call needs the peer to publish video; a voice peer just joins.
            if (type == Call.TYPE_VIDEO) {
                peer.setChannelProfile(1)
                peer.setClientRole(1)
                peer.enableVideo()
            }
            // Joins under peerId, so the app's remote view carries that uid as its tag.
            peer.joinChannel(invite["token"].asString, invite["channel"].asString, "", peerId)

            val screen = ringing()
            val model = screen.viewModel as CallViewModel
            onMain {
                // The accept label is not clickable itself; the click goes to its parent.
                val accept = AppHost.views(screen.window.decorView, TextView::class.java).first { it.isShown && it.text == "接听" }
                (accept.parent as android.view.View).performClick()
            }
            // callState 2 is reached only after the answer; both the app's state and the peer's
            // view of the join are awaited.
            waitUntil("both users in the channel") { model.callState == 2 && "joined ${me()}" in peerSaw }
            waitUntil("the caller told of the answer") { host.othersGot(101).isNotEmpty() }
            talk(screen)

            // Frame 104 from the liver is her hang-up for this call id.
            host.send(104, peerId.toString(), AppData.currentUser!!.id, invite["id"].asLong)
            // The end screen has released its engine, which is why the peer later sees the app's
            // user leave.
            waitUntil("the end screen") { model.callState == 3 && screen.rtcEngine == null }
            waitUntil("the app's user out of the channel") { "left ${me()}" in peerSaw }
            peer.leaveChannel()
            val spent = AppHost.server.calls.calls[invite["id"].asLong]!!["spendCoin"].asInt
            assertEquals("花费：$spent${AppData.appConfig!!.moneyName}", model.billText)
            assertTrue(onMain { AppHost.texts(screen.window.decorView) }.contains(model.durationText))
            // Video entries are dropped because their number is not fixed; joins and leaves must
            // be exactly one each.
            assertEquals(listOf("joined ${me()}", "left ${me()}"), peerSaw.filter { !it.startsWith("video") })
            // Destroys the shared engine so the next test creates a fresh one.
            RtcEngine.destroy()
        }
    }

    /** The newest call screen rings, its permission prompt allowed while a permission is still missing. */
    private fun ringing(): CallActivity<*, *> {
        waitUntil("the call screen") { AppHost.activities.any { it is CallActivity<*, *> && !it.isFinishing } }
        val screen = AppHost.activities.last { it is CallActivity<*, *> && !it.isFinishing } as CallActivity<*, *>
        val model = screen.viewModel as CallViewModel
        // The prompt appears only while a permission is still missing in this process, so either
        // event may come first.
        waitUntil("the permission prompt or the ring") { shadowOf(screen).lastRequestedPermission != null || model.callState == 1 }
        if (model.callState != 1) AppHost.allowPermissions(screen)
        waitUntil("the ringing") { model.callState == 1 }
        return screen
    }
}
