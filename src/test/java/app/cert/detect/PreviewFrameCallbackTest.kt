/*
 * Drives the liveness screen's camera preview by hand. It opens the screen, creates its surface
 * and feeds frames through the shadow camera's callback, then waits on the screen's worker thread.
 * The test covers two outcomes of a frame: a screen opened without a token ends, and frames
 * arriving while detection is running start no upload.
 */
package app.cert.detect

import android.content.Intent
import android.view.SurfaceView
import app.camera.preview.CameraHelper
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.cert.LiveDetectionActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PreviewFrameCallbackTest {
    /**
     * Holds the latest opened screen, so the cleanup closes whichever one is open when the test
     * ends.
     */
    private lateinit var controller: ActivityController<LiveDetectionActivity>

    // Opens the screen and its camera as the device does once the preview surface exists.
    private fun open(token: String?): LiveDetectionActivity {
        val intent = Intent().putExtra("token", token)
        controller = Robolectric.buildActivity(LiveDetectionActivity::class.java, intent).setup()
        val activity = controller.get()
        activity.surfaceCreated(activity.findViewById<SurfaceView>(R.id.live_preview)!!.holder)
        return activity
    }

    /**
     * A blank buffer of 640 × 480 × 3 / 2 = 460,800 bytes, the size of a 12-bit-per-pixel YUV
     * 4:2:0 frame.
     */
    private fun frame() = shadowOf(CameraHelper.camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))

    /**
     * Posts a marker behind everything already queued on the worker thread and waits for it. Once
     * it runs, work the frames posted earlier has been handled; the test fails if it does not run
     * within 5 s.
     */
    private fun drain(activity: LiveDetectionActivity) {
        val done = CountDownLatch(1)
        activity.workerThread!!.handler.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    @Test
    fun aFrameWithoutATokenEndsTheScreenAndFramesWhileDetectingAreSkipped() {
        val noToken = open(null)
        frame()
        assertTrue(noToken.isFinishing)
        // Closes the first screen before the second opens, since open replaces the controller the
        // cleanup will close.
        controller.pause().stop().destroy()

        val detecting = open("token")
        // Marks detection as already running, so the two frames must be skipped, not handled.
        detecting.actionManager!!.detecting = true
        frame()
        frame()
        drain(detecting)
        assertFalse(detecting.isFinishing)
        // No upload manager was created, which shows neither frame reached the upload step.
        assertNull(detecting.actionManager!!.uploadManager)
    }
}
