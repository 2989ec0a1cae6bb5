/*
 * Checks how the web screen's chrome client answers a page's file input. Each input is described
 * by a FileChooserParams built in the test, and the test reads the album activity started in
 * response: its function comes from the first accept type and its limit from the input's mode.
 */
package app.feature.common

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import com.yanzhenjie.album.app.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.common.WebViewActivity

/** The page's file input as WebView describes it. */
class FileInput(private val mode: Int, private vararg val accept: String) : FileChooserParams() {
    /**
     * Returns exactly what the test passed in; the chooser sees nothing else of the page.
     */
    override fun getMode() = mode
    override fun getAcceptTypes() = arrayOf(*accept)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    /**
     * The album activity is still the one expected to start, so this intent is not what the
     * chooser launches.
     */
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

@RunWith(RobolectricTestRunner::class)
class FileChooserChromeClientTest {
    @Test
    fun modeSetsTheLimitAndTheFirstAcceptTypePicksAlbumOrCamera() {
        ApiProvider.init() // as the start does before a web screen opens
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", "about:blank")).setup().get()
        // The client installed on the screen's own web view.
        val chooser = screen.binding.webView.webChromeClient!!
        // Does nothing: the test checks only the activity started, not the files returned.
        val answer = ValueCallback<Array<Uri>> {}
        val cases = listOf(
            FileInput(FileChooserParams.MODE_OPEN_MULTIPLE, "IMAGE/*", "video/*") to (AlbumActivity.FUNCTION_IMAGE to 9),
            FileInput(FileChooserParams.MODE_OPEN, "video/mp4") to (AlbumActivity.FUNCTION_VIDEO to 1),
            FileInput(FileChooserParams.MODE_OPEN, "") to (AlbumActivity.FUNCTION_CAMERA to -1),
        )
        for ((input, expected) in cases) {
            assertTrue(chooser.onShowFileChooser(screen.binding.webView, answer, input))
            // Pops the started intent, so each case reads only its own.
            val started = shadowOf(screen).nextStartedActivity
            assertEquals(AlbumActivity::class.java.name, started.component!!.className)
            assertEquals(expected.first, started.getIntExtra(AlbumActivity.KEY_FUNCTION, -1))
            assertEquals(expected.second, started.getIntExtra(AlbumActivity.KEY_LIMIT, -1))
        }
    }
}
