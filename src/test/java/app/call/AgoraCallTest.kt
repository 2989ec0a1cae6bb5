package app.call

import android.widget.TextView
import app.nav.JsonUtils
import app.start.AppHost
import app.start.AppHost.onMain
import app.start.AppHost.waitUntil
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.call.VideoCallActivity
import tech.telbebex.livechat.app.call.VoiceCallActivity
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * J16: an invitation on the Agora stack (`rtc` 1) from the page's incoming frame to the end screen. The page and its
 * push server are played here; the inviting user is a second Agora engine in the same channel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class AgoraCallTest {
    @After
    fun endApp() = AppHost.end()

    @Test
    fun videoCallFromTheIncomingFrameToTheEndScreen() {
        val screen = answer(Call.TYPE_VIDEO) as VideoCallActivity
        waitUntil("the inviter's video") { screen.binding.flVideoRemote.childCount == 1 }
        assertEquals(PEER, onMain { screen.remoteVideoView.tag })
        waitUntil("the invited user's video at the inviter") { "video ${me()}" in peerSaw }
        hangUp(screen)
    }

    @Test
    fun voiceCallFromTheIncomingFrameToTheEndScreen() {
        hangUp(answer(Call.TYPE_VOICE) as VoiceCallActivity)
    }

    private val peerSaw = CopyOnWriteArrayList<String>()
    private lateinit var peer: RtcEngine
    private lateinit var call: Call
    private lateinit var home: android.app.Activity

    private fun me() = AppData.currentUser!!.id.toInt()

    private fun frame(protocol: Int, body: Any) = JsonUtils.toJson(mapOf("protocol" to protocol,
        "senderId" to call.senderId, "receiverId" to call.receiverId, "createdAt" to Date(), "body" to body))

    /** The page's frame 100 opens the call screen; the invited user answers while the inviter is in the channel. */
    private fun answer(type: Int): CallActivity<*, *> {
        home = AppHost.runToHome()
        val inviter = User(id = PEER.toString(), nickname = "邀请人")
        call = Call(id = 501, channel = "agora-501", senderId = inviter.id, receiverId = AppData.currentUser!!.id,
            price = 10, type = type, token = "token-501").apply {
            sender = inviter; receiver = AppData.currentUser; rtc = Call.RTC_AGORA; liverId = inviter.id
        }
        peer = RtcEngine.create(AppHost.app, AppData.appConfig!!.agoraAppId, object : IRtcEngineEventHandler() {
            override fun onUserJoined(uid: Int, elapsed: Int) { peerSaw.add("joined $uid") }
            override fun onUserOffline(uid: Int, reason: Int) { peerSaw.add("left $uid") }
            override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) { peerSaw.add("video $uid") }
        })
        if (type == Call.TYPE_VIDEO) {
            peer.setChannelProfile(1)
            peer.setClientRole(1)
            peer.enableVideo()
        }
        peer.joinChannel(call.token, call.channel, "", PEER)

        AppHost.callPage(AppHost.webView(home), "qtJs", "onMessage", frame(100, call))
        waitUntil("the call screen") { AppHost.resumed() is CallActivity<*, *> }
        val screen = AppHost.resumed() as CallActivity<*, *>
        AppHost.allowPermissions(screen)
        waitUntil("the ringing") { (screen.viewModel as CallViewModel).callState == 1 }
        onMain {
            val accept = AppHost.views(screen.window.decorView, TextView::class.java).first { it.isShown && it.text == "接听" }
            (accept.parent as android.view.View).performClick()
        }
        waitUntil("both users in the channel") {
            (screen.viewModel as CallViewModel).callState == 2 && "joined ${me()}" in peerSaw
        }
        return screen
    }

    /** The inviter hangs up: the push server's frame 104 ends the call on the end screen, and the engine leaves. */
    private fun hangUp(screen: CallActivity<*, *>) {
        peer.leaveChannel()
        val ended = call.copy().apply {
            sender = call.sender; receiver = call.receiver; rtc = call.rtc; liverId = call.liverId
            connectedAt = Date(System.currentTimeMillis() - 65_000); endAt = Date(); spendCoin = 20
        }
        AppHost.callPage(AppHost.webView(home), "qtJs", "onMessage", frame(104, ended))
        val model = screen.viewModel as CallViewModel
        waitUntil("the end screen") { model.callState == 3 && screen.rtcEngine == null }
        assertEquals("花费：20${AppData.appConfig!!.moneyName}", model.billText)
        assertTrue(onMain { AppHost.texts(screen.window.decorView) }.contains(model.durationText))
        RtcEngine.destroy()
    }

    companion object {
        const val PEER = 222001
    }
}
