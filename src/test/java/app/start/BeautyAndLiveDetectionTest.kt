/*
 * Drives the app from its home page into two native screens through the page's bridge, then checks
 * what each screen leaves behind. The first test opens the beauty settings screen, moves one seek
 * bar a single step and backs out. It then reads the saved skin setting both from the server's
 * record for the signed-in user and from AppData. The second test hands the detection screen an
 * upload token and feeds it camera preview frames until it finishes. It then checks the toast and
 * the one file the screen stored. AppHost.end runs after each test.
 */
package app.start

import android.view.KeyEvent
import android.view.SurfaceView
import android.widget.SeekBar
import app.camera.preview.CameraHelper
import app.start.AppHost.onMain
import app.start.AppHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.cert.LiveDetectionActivity
import tech.telbebex.livechat.app.other.FUBeautyActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BeautyAndLiveDetectionTest {
    @After
    fun endApp() = AppHost.end()

    @Test
    fun aBeautySettingChangedOnItsScreenIsSavedWhenTheUserLeaves() {
        val home = AppHost.runToHome()
        AppHost.callPage(AppHost.webView(home), "qtJs", "navTo", "qutao://beauty/setting")
        waitUntil("the beauty screen") { AppHost.resumed() is FUBeautyActivity }
        val beauty = AppHost.resumed() as FUBeautyActivity
        onMain {
            val colorLevel = beauty.findViewById<SeekBar>(R.id.colorLevelSeekBar)!!
            // One right-arrow key press moves the seek bar one step; the asserts below expect
            // colorLevel to read 0.05 afterwards, both on the server and in AppData.
            colorLevel.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            // Leaving by back is the point at which the setting is expected to be saved, so the
            // asserts first wait for the screen to be finishing.
            beauty.onBackPressed()
        }
        waitUntil("the beauty screen to close") { beauty.isFinishing }
        val saved = AppHost.server.beautySetting(AppData.currentUser!!.id)!!.asJsonObject.getAsJsonObject("skin")
        assertEquals(0.05f, saved.get("colorLevel").asFloat)
        assertEquals(0.05f, AppData.beautySetting.skin.colorLevel)
    }

    @Test
    fun liveDetectionUploadsTheCameraFramesWithTheTokenAndShowsTheResult() {
        val home = AppHost.runToHome()
        val storage = AppHost.server.storage
        // The file count taken before the call lets the last assert drop(stored) the earlier files
        // and look only at what this run uploaded.
        val stored = storage.files.size
        AppHost.callPage(AppHost.webView(home), "qtJs", "liveDetection", storage.uploadToken(60))
        waitUntil("the detection screen") { AppHost.resumed() is LiveDetectionActivity }
        val detection = AppHost.resumed() as LiveDetectionActivity
        // Calls the surface callback directly with the preview view's holder, so the screen opens
        // its camera preview.
        onMain { detection.surfaceCreated(detection.findViewById<SurfaceView>(R.id.live_preview)!!.holder) }
        waitUntil("the result") {
            // Each poll feeds one blank frame of 640 * 480 * 3 / 2 = 460800 bytes to the preview
            // callback, so frames keep arriving until the screen finishes.
            shadowOf(CameraHelper.camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
            detection.isFinishing
        }
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast())
        // single() fails if the screen stored no new file or more than one, so exactly one upload
        // of exactly one frame's size passes.
        assertEquals(640 * 480 * 3 / 2, storage.files.values.drop(stored).single().size)
    }
}
