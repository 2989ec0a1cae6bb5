/*
 * Runs the app against a local ApiServer up to its home screen, then opens a caller's video screen
 * to a liver through the app's navigation and drives its two check uploads: a JPEG snapshot and
 * seconds of microphone audio as a WAV. For each upload the test expects the bytes in the server's
 * storage under a key built from their MD5, plus exactly one check for the call id that names that
 * key. The last test makes storage refuse the token and expects the error in the page's script and
 * no check at all.
 */
package app.call2

import app.nav.Nav
import app.start.AppHost
import app.start.AppHost.server
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNRTCSetting
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.dialog.VideoDialogActivity
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * The call checks: a snapshot and the call's audio go through the Qiniu SDK to the storage stand-in, then
 * `call/checkVideo` / `call/checkVoice` name the stored key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CallCheckUploadTest {
    /**
     * Every test runs the whole app in the same JVM, so its timer and event bus are ended before
     * the next test's app is created.
     */
    @After
    fun endApp() = AppHost.end()


    /** The caller's video screen for call [callId] to a liver, as the page's invite opens it, bound and with its upload token. */
    private fun callScreen(callId: Long): VideoDialogActivity {
        // Reaching home comes first, because the current user is only read after that.
        AppHost.runToHome()
        val me = AppData.currentUser!!.id
        // The callee's id is the caller's id with "9" appended, e.g. "1001" becomes "10019". It
        // never equals the caller, and it is registered with the server before the call opens.
        val callee = JsonObject().apply { addProperty("userId", "${me}9"); addProperty("nickname", "主播"); addProperty("isLiver", true) }
        server.users["${me}9"] = callee
        // Embeds full user objects from the server's table as sender and receiver, alongside a
        // type of 1 and a price of 10.
        val call = JsonObject().apply {
            addProperty("id", callId); addProperty("type", 1); addProperty("price", 10)
            addProperty("senderId", me); addProperty("receiverId", "${me}9")
            add("sender", server.users[me]); add("receiver", callee)
        }
        // Navigation starts activities, so it runs on the main thread.
        AppHost.onMain { Nav.openVideoCallDialog(call.toString()) }
        AppHost.waitUntil("the call screen") { AppHost.activities.any { it is VideoDialogActivity } }
        val screen = AppHost.activities.first { it is VideoDialogActivity } as VideoDialogActivity
        AppHost.allowPermissions(screen)
        // The uploads read the view model's token, so the screen is returned only once the call id
        // is bound and the token has arrived.
        AppHost.waitUntil("the bound call and upload token") { screen.viewModel.callId == callId && screen.viewModel.token != null }
        return screen
    }

    /**
     * Lower-case hex, zero-padded to 32 digits, because BigInteger drops leading zero bytes.
     */
    private fun md5(bytes: ByteArray) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)))

    @Test
    fun snapshotIsStoredUnderItsKeyAndChecked() {
        val screen = callScreen(71)
        // Fills 3000 bytes cycling through 0..250, so the stored copy is compared byte for byte
        // against varied content.
        val snapshot = File(screen.cacheDir, "frame.jpg").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        VideoDialogActivity.uploadFile(screen, snapshot)
        // Checks are keyed by the call id as a Long, hence 71L.
        AppHost.waitUntil("the video check") { server.checks[71L] != null }
        val key = "livechat/videoCheck/${md5(snapshot.readBytes())}.jpg"
        assertArrayEquals(snapshot.readBytes(), server.storage.files[key])
        // single() also requires that exactly one check was recorded for the call.
        val check = server.checks[71L]!!.single()
        assertEquals("video", check.get("type").asString)
        assertEquals(key, check.get("key").asString)
    }

    @Test
    fun tenSecondsOfMicrophoneAudioAreStoredAsWavAndChecked() {
        val screen = callScreen(72)
        // As BaseCallActivity.startCall wires the engine's audio source; the microphone pushes 16 kHz mono PCM.
        screen.audioSink = AudioUploader(OnFileSavedListener(screen))
        val microphone = AudioDeviceManager.create(screen, QNRTCSetting().setLowAudioSampleRateEnabled(true))
        microphone.setAudioSourceCallback(AudioSourceListener(screen))
        // Each push of 3200 bytes is 0.1 s of 16-bit audio at 16 kHz (16000 × 2 × 0.1), so SECONDS
        // × 10 pushes give SECONDS seconds. With SECONDS = 10 that is 100 pushes and 320,000
        // bytes.
        repeat(AudioUploader.SECONDS * 10) { microphone.pushAudioBuffer(ByteArray(3200)) }
        AppHost.waitUntil("the voice check") { server.checks[72L] != null }
        val check = server.checks[72L]!!.single()
        assertEquals("voice", check.get("type").asString)
        val wav = server.storage.files[check.get("key").asString]!!
        // Unlike the snapshot, the key is derived from the stored WAV bytes, which include the
        // header the uploader writes.
        assertEquals("livechat/audioCheck/${md5(wav)}.wav", check.get("key").asString)
        // A 44-byte header followed by all pushed PCM bytes; nothing is dropped or padded.
        assertEquals(44 + 16000 * 2 * AudioUploader.SECONDS, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
    }

    @Test
    fun uploadRefusedByStorageReachesThePageAndIsNotChecked() {
        // Set before the screen exists, so the token it fetches is already 60 seconds past its
        // end.
        server.tokenSeconds = -60
        val screen = callScreen(73)
        val snapshot = File(screen.cacheDir, "frame.jpg").apply { writeBytes(ByteArray(3000) { 7 }) }
        VideoDialogActivity.uploadFile(screen, snapshot)
        // The page's web view is the one held by the qtJs bridge, not the call screen's.
        val web = AppData.qtJs!!.webView
        // Robolectric keeps only the last evaluated script, so the wait polls it until the error
        // frame appears.
        AppHost.waitUntil("the page's error frame") { shadowOf(web).lastEvaluatedJavascript?.contains("上传图片失败") == true }
        assertTrue(shadowOf(web).lastEvaluatedJavascript!!.contains("token out of date"))
        // A refused upload must record no check and leave nothing under the key that a stored
        // snapshot would have had.
        assertNull(server.checks[73L])
        assertNull(server.storage.files["livechat/videoCheck/${md5(snapshot.readBytes())}.jpg"])
    }
}
