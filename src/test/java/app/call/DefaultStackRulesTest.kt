/*
 * Checks the rules the call flow relies on, each test with its own input: frames parsed from JSON,
 * Call objects with set dates, a local ApiServer, a bare activity for the gift panel and a voice
 * screen built from an invitation intent. Results are read through EventBus subscribers, LiveData
 * values, toasts and Robolectric's shadows, so every check sees only what the app posts or shows.
 */
package app.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import app.call2.CallViewModel
import app.call2.keepAliveCoroutine
import app.chat.event.CallEvent
import app.chat.event.ChatEvent
import app.chat.event.PopupEvent
import app.chat.event.dispatch
import app.gift.GiftDialog
import app.nav.JsonUtils
import app.nav.soundEnabled
import app.ui.binding.UserProfileBinding
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.server.ApiServer
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.other.AppConfig
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.dialog.VoiceDialogActivity
import java.util.Date
import java.util.concurrent.TimeUnit

/** The rules the call jobs rest on, on the default host (`app.application.App`). */
@RunWith(RobolectricTestRunner::class)
class DefaultStackRulesTest {
    /**
     * Parses the frame through the app's own JSON helper, so it has the same shape as a received
     * message. Only the protocol varies; sender, receiver and body are fixed.
     */
    private fun frame(protocol: Int): InMessage =
        JsonUtils.fromJsonString("{\"protocol\":$protocol,\"senderId\":\"1\",\"receiverId\":\"2\",\"body\":\"x\"}", InMessage::class.java)

    /**
     * Keeps every event that dispatch can post, in arrival order. One list then shows both which
     * type each frame became and which frames posted nothing, because those leave no entry.
     */
    class Recorder {
        val events = ArrayList<Any>()

        @Subscribe
        fun on(event: CallEvent) { events.add(event) }

        @Subscribe
        fun on(event: ChatEvent) { events.add(event) }

        @Subscribe
        fun on(event: PopupEvent) { events.add(event) }
    }

    @Test
    fun framesAreRoutedByProtocol() {
        val recorder = Recorder()
        // Registered on the shared default bus only for this test. The finally block unregisters
        // it, so events posted by later tests are not recorded here.
        EventBus.getDefault().register(recorder)
        try {
            // Nine frames go in and seven events are expected. Protocols 100, 103 and 107 become
            // call events, 1, 6 and 7 chat events, and 503 a popup, while 108 and 42 post nothing.
            // The list is read right after the loop, which relies on the default posting thread
            // mode delivering each event before dispatch returns.
            for (protocol in listOf(100, 103, 107, 1, 6, 7, 503, 108, 42)) dispatch(frame(protocol))
            // Events are compared by simple class name only, so this checks the routing and not
            // the events' contents.
            assertEquals(listOf("CallEvent", "CallEvent", "CallEvent", "ChatEvent", "ChatEvent", "ChatEvent", "PopupEvent"),
                recorder.events.map { it.javaClass.simpleName })
        } finally {
            EventBus.getDefault().unregister(recorder)
        }
    }

    @Test
    fun callTimeCountsWholeSecondsOnlyOnceConnectedAndEnded() {
        // A fresh call has neither a connect time nor an end time and counts as zero seconds.
        val call = Call()
        assertEquals(0, call.timeInSeconds())
        call.connectedAt = Date(1_000_000)
        // A connected call that has not ended still counts zero; both dates are needed.
        assertEquals(0, call.timeInSeconds())
        call.endAt = Date(1_090_500)
        // 1_090_500 − 1_000_000 = 90_500 ms, which counts as 90 because the half second is
        // dropped, not rounded.
        assertEquals(90, call.timeInSeconds())
    }

    @Test
    fun keepAliveFailuresEndTheCallOnlyAfter30Seconds() {
        // Port 0 lets the server take any free port. The API client is then pointed at its URL and
        // initialised after the URL is set.
        val server = ApiServer(0).start()
        try {
            ApiProvider.baseUrl = server.baseUrl()
            ApiProvider.init()
            val call = CallViewModel()
            // The keep-alive for this call is expected to fail, so only the call's age decides the
            // outcome.
            call.callId = 404
            // At 20 seconds old a failed keep-alive must leave the result unset.
            call.createdAt = Date(System.currentTimeMillis() - 20_000)
            runBlocking { call.keepAliveCoroutine() }
            // Runs what the coroutine posted to the main looper, so a result value would be set
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(call.resultEvent.value)
            // At 30 seconds old, plus the time the test takes, the same failure must produce a
            // result event with protocol 7.
            call.createdAt = Date(System.currentTimeMillis() - 30_000)
            runBlocking { call.keepAliveCoroutine() }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(7, call.resultEvent.value!!.protocol)
        } finally {
            server.stop()
        }
    }

    @Test
    fun giftIsSentOnlyWhenChosenAndCoveredByTheCoins() {
        // The user has 100 coins against gift prices of 10 and 200.
        AppData.currentUser = User(id = "1").apply { buyCoin = 100 }
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val panel = GiftDialog(activity, listOf(Gift(1, 1, "玫瑰", price = 10), Gift(2, 1, "钻戒", price = 200)))
        val sent = ArrayList<Pair<String, Int>>()
        panel.onGiftSelected = { gift, count -> sent.add(gift.name to count) }
        // Each send triggers the binding's item click at position 5 with no view. The three sends
        // below differ only in the panel's selection and count.
        val send = { (panel.binding as UserProfileBinding).onItemClick(5, null) }

        // With nothing selected, a toast is shown and no gift is sent.
        send()
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast())
        panel.selectedGift = panel.defaultGifts[1]
        // A price of 200 is more than the 100 coins, so the balance toast appears and nothing is
        // sent.
        send()
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast())
        panel.selectedGift = panel.defaultGifts[0]
        panel.giftCount = 10
        // 10 gifts at 10 coins cost 100, exactly the balance. The gift goes out, so an equal
        // balance counts as covered; the earlier sends added nothing to the list.
        send()
        assertEquals(listOf("玫瑰" to 10), sent)
    }

    /** A second invitation while ringing (onNewIntent) rings anew: the first ringtone is released, its timeout ends nothing. */
    @Test
    fun aSecondInvitationReplacesTheRingtoneAndTheTimeout() {
        val caller = User(id = "1001", nickname = "甲")
        val callee = User(id = "1002", nickname = "乙")
        // The current user is the callee, so the screen opens on the receiving side of the
        // invitation.
        AppData.currentUser = callee
        AppData.appConfig = AppConfig(moneyName = "金币")
        // Granted up front, so the screen's permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Turns the ringtone on. It is a top-level flag that outlives the test, hence the reset at
        // the end.
        soundEnabled = true
        // Every data source gets media info with a 1000 ms duration and no preparation delay, so
        // the ringtone's player can prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Each invitation carries a Call as JSON under "callJson", with its id and a channel
        // derived from it, e.g. id 9 gives channel "c9".
        val invite = { id: Long -> Intent().putExtra("callJson", JsonUtils.toJson(Call(id = id, channel = "c$id",
            senderId = caller.id, receiverId = callee.id, type = Call.TYPE_VOICE).apply { sender = caller; receiver = callee })) }
        val screen = Robolectric.buildActivity(VoiceDialogActivity::class.java, invite(7)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Keeps the first ringtone's player to check its state after the second invitation.
        val first = screen.get().player!!
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        // Delivered through onNewIntent while the first invitation has been ringing for 30
        // seconds.
        screen.newIntent(invite(9))
        shadowOf(Looper.getMainLooper()).idle()
        // The first player must have been released, not just left running.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        // After this the first invitation is 61 seconds old and the second 31. The screen stays
        // open with callState 1, so the first invitation's timeout no longer acts.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS)
        assertFalse(screen.get().isFinishing)
        assertEquals(1, screen.get().viewModel.callState)
        // Resets the shared flag and closes the screen, so nothing of this test keeps playing or
        // ticking afterwards.
        soundEnabled = false
        screen.destroy()
    }
}
