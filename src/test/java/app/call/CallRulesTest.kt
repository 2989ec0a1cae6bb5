/*
 * Checks call rules directly on CallViewModel and VoiceCallActivity, without the test server:
 * which side is incoming, the 60-second ring timeout, and a second invitation arriving while the
 * screen rings. Before each test the callee signs in and the audio and storage permissions are
 * granted. Each screen is built from a Call serialized into the callJson extra, and the main
 * looper's clock is advanced with idleFor to reach the timeouts.
 */
package app.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import app.nav.JsonUtils
import app.nav.soundEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.other.AppConfig
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.call.VoiceCallActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private val caller = User(id = "1001", nickname = "甲", avatar = "a.png")
    private val callee = User(id = "1002", nickname = "乙", avatar = "b.png")

    @Before
    fun signIn() {
        AppData.currentUser = callee
        // The config sets an agora app id, and every call below uses the Agora RTC.
        AppData.appConfig = AppConfig(moneyName = "金币").apply { agoraAppId = "app" }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Sender and receiver objects are attached to the call, which lets the view model read the
     * other side's nickname.
     */
    private fun voiceCall() = Call(id = 7, channel = "c7", senderId = caller.id, receiverId = callee.id, price = 5,
        type = Call.TYPE_VOICE).apply { sender = caller; receiver = callee; rtc = Call.RTC_AGORA }

    /**
     * setup takes the activity through its lifecycle to the resumed state.
     */
    private fun ring(call: Call) = Robolectric.buildActivity(VoiceCallActivity::class.java,
        Intent().putExtra("callJson", JsonUtils.toJson(call))).setup()

    /** isIncoming is set on the invited side: it sees the inviter and the invitation text; the inviter waits. */
    @Test
    fun isIncomingMarksTheInvitedSide() {
        // The second argument of initCall marks the invited side; with it the view model shows the
        // inviter's nickname.
        val invited = CallViewModel().apply { initCall(voiceCall(), true, false) }
        assertTrue(invited.isIncoming)
        assertEquals("邀请你进行语音通话", invited.promptText)
        assertEquals(caller.nickname, invited.nickname)
        val inviter = CallViewModel().apply { initCall(voiceCall(), false, false) }
        assertFalse(inviter.isIncoming)
        assertEquals("等待对方接听", inviter.promptText)
        assertEquals(callee.nickname, inviter.nickname)
    }

    /** An invitation still ringing after 60 s is rejected on the invited side, not cancelled; a connected one is left alone. */
    @Test
    fun ringTimeoutEndsOnlyARingingCall() {
        val ringing = ring(voiceCall()).get()
        assertTrue(ringing.viewModel.isIncoming)
        assertEquals(1, ringing.viewModel.callState)
        // After 59 seconds the screen still rings, and the 60th second finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS)
        assertFalse(ringing.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(ringing.isFinishing)
        // canceled stays false and the state stays 1, because the timeout rejects the invitation
        // rather than cancelling it.
        assertFalse(ringing.canceled)
        assertEquals(1, ringing.viewModel.callState)

        val screen = ring(voiceCall().apply { id = 8 })
        val answered = screen.get()
        // After refreshPriceText the second screen is expected to be connected (state 2) and to
        // hold an RTC engine, and 61 seconds must not finish it.
        answered.viewModel.refreshPriceText()
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertFalse(answered.isFinishing)
        assertEquals(2, answered.viewModel.callState)
        assertTrue(answered.rtcEngine != null)
        screen.destroy()
    }

    /** A second invitation while ringing (onNewIntent) rings anew: the first ringtone is released, its timeout ends nothing. */
    @Test
    fun aSecondInvitationReplacesTheRingtoneAndTheTimeout() {
        // Sound is switched on so a ringtone player exists, and every data source reports a 1000
        // ms duration with no preparation delay so the player can be prepared.
        soundEnabled = true
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        val screen = ring(voiceCall())
        val first = screen.get().ringPlayer!!
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        // The second invitation, id 9, arrives 30 seconds into the first ring.
        screen.newIntent(Intent().putExtra("callJson", JsonUtils.toJson(voiceCall().apply { id = 9 })))
        shadowOf(Looper.getMainLooper()).idle()
        // The first player must be in END, the state a released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        // 31 more seconds make 61 since the first invitation but only 31 since the second, so the
        // first timeout must not finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS)
        assertFalse(screen.get().isFinishing)
        assertEquals(1, screen.get().viewModel.callState)
        // soundEnabled is global, so it is switched off again before the screen is destroyed.
        soundEnabled = false
        screen.destroy()
    }
}
