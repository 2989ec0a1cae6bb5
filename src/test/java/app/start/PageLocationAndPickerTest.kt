/*
 * Tests two page features that reach into device services. The first is location, which goes
 * through the permission prompt, LocationManager and the geocoder shadow. The second is the page's
 * file input, which goes through the WebView chrome client, the album screen and the media store.
 * DeviceMedia answers media store queries from fixed path lists. The location test sets
 * DeviceGeocoder.address to control what the geocoder finds. Answers to the page are read from the
 * last JavaScript the WebView evaluated, so each check sees only the newest call.
 */
package app.start

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import app.feature.common.FileInput
import app.start.AppHost.onMain
import app.start.AppHost.waitUntil
import com.yanzhenjie.album.app.AlbumActivity
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import tech.telbebex.livechat.app.app.MyApp
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/** The device's media store: the images and videos it lists, newest first. */
class DeviceMedia(private val images: List<String>, private val videos: List<String>) : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { for (path in if ("video" in uri.path!!) videos else images) addRow(arrayOf(path)) }
    override fun getType(uri: Uri): String? = null
    /**
     * The provider is read-only: inserts return null, and deletes and updates report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class, shadows = [DeviceGeocoder::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PageLocationAndPickerTest {
    @After
    fun endApp() = AppHost.end()

    /**
     * Reads the WebView shadow on the main thread; null means no JavaScript has been evaluated in
     * the page yet.
     */
    private fun evaluated(web: WebView): String? = onMain { shadowOf(web).lastEvaluatedJavascript }

    @Test
    fun pageLocationAnswersOnceTheFixHasAnAddressAndNotWhenRefused() {
        val home = AppHost.runToHome()
        val web = AppHost.webView(home)
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        // Denying first makes the app ask, so the test can answer the request itself with a
        // refusal.
        shadowOf(AppHost.app).denyPermissions(*location)
        AppHost.callPage(web, "qtJs", "startLocation", "onLocation")
        waitUntil("the location prompt") { shadowOf(home).lastRequestedPermission != null }
        val request = shadowOf(home).lastRequestedPermission
        // Answers as a user refusal, with one PERMISSION_DENIED for each of the two location
        // permissions.
        onMain { home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(location.size) { PackageManager.PERMISSION_DENIED }) }
        waitUntil("the permission dialog") { AppHost.latestDialog()?.let { "App需要您授权位置权限" in AppHost.texts(it.window!!.decorView) } == true }
        AppHost.click("取消")
        // After the dialog is cancelled, the page must have received no callback at all.
        assertNull(evaluated(web))

        // The device has a GPS fix; its geocoder finds no address yet.
        shadowOf(AppHost.app).grantPermissions(*location)
        // With no address set, the geocoder shadow returns an empty list for the first fix.
        DeviceGeocoder.address = null
        onMain {
            val manager = AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // The page is expected to get these exact coordinates back, checked to within 1e-9
                // below.
                latitude = 30.2741; longitude = 120.1551; time = System.currentTimeMillis()
            })
        }
        AppHost.callPage(web, "qtJs", "startLocation", "onLocation")
        onMain {
            assertNull(shadowOf(web).lastEvaluatedJavascript) // the first fix, without a city, is dropped
            DeviceGeocoder.address = Address(Locale.CHINA).apply {
                adminArea = "浙江省"; locality = "杭州市"; thoroughfare = "文三路"; setAddressLine(0, "浙江省杭州市西湖区文三路")
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the scan span passes
        }
        waitUntil("the page's location callback") { shadowOf(web).lastEvaluatedJavascript != null }
        val js = evaluated(web)!!
        assertTrue(js, js.startsWith("javascript: onLocation("))
        // The argument is a JSON string literal that holds a JSON object; wrapping it in brackets
        // lets JSONArray unquote it, and the object is then parsed from that string, e.g.
        // onLocation("{\"latitude\":30.2741}") yields the inner object.
        val info = JSONObject(JSONArray("[" + js.substringAfter("onLocation(").removeSuffix(");") + "]").getString(0))
        assertEquals(30.2741, info.getDouble("latitude"), 1e-9)
        assertEquals(120.1551, info.getDouble("longitude"), 1e-9)
        assertEquals("浙江省", info.getString("provinceOfGPS"))
        assertEquals("杭州市", info.getString("cityOfGPS"))
        assertEquals("文三路", info.getString("street"))
        assertEquals("浙江省杭州市西湖区文三路", info.getString("addrStr"))
    }

    @Test
    fun fileInputIsAnsweredWithCompressedImagesNothingForALongVideoAndEmptyOnCancel() {
        val home = AppHost.runToHome()
        val web = AppHost.webView(home)
        val media = File(AppHost.app.filesDir, "DCIM").apply { mkdirs() }
        // Three 3000 by 2000 JPEGs at quality 100 are written, large enough that the compressed
        // copies checked later must come out smaller.
        val images = (1..3).map { i ->
            File(media, "IMG_$i.jpg").apply {
                outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }.path
        }
        val video = File(media, "VID_1.mp4").apply { writeBytes(ByteArray(1024)) }.path
        // The video file is 1024 zero bytes, but the media player shadow reports it as 12000 ms
        // long, over the 10-second limit named in the toast checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(12_000, 0))
        val players = ArrayList<ShadowMediaPlayer>()
        // Every MediaPlayer the app creates is recorded, so the test can check afterwards that
        // each one reached END, the state after release.
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        // Registers DeviceMedia under the "media" authority, which the platform's media store
        // uses, so the album lists these paths.
        onMain { ShadowContentResolver.registerProviderInternal("media", DeviceMedia(images, listOf(video))) }

        // Plays WebView: the page's <input type=file> asks the chrome client, and the answer goes back to the page.
        fun choose(input: FileChooserParams, pick: (AlbumActivity) -> Unit): Array<Uri>? {
            val answer = AtomicReference<Array<Uri>?>()
            // The callback may fill answer on another thread than the one polling below, hence the
            // AtomicReference.
            onMain { web.webChromeClient!!.onShowFileChooser(web, ValueCallback { answer.set(it) }, input) }
            waitUntil("the album") { AppHost.resumed() is AlbumActivity }
            onMain { pick(AppHost.resumed() as AlbumActivity) }
            // An empty array counts as an answer and ends the wait; only null keeps it waiting.
            waitUntil("the answer") { answer.get() != null }
            return answer.get()
        }
        // Builds a picker action that clicks each given position in the album's first ListView,
        // then presses the button labelled 完成.
        fun pickAndFinish(vararg positions: Int): (AlbumActivity) -> Unit = { album ->
            val list = AppHost.views(album.window.decorView, ListView::class.java).first()
            for (position in positions) list.performItemClick(null, position, position.toLong())
            AppHost.views(album.window.decorView, Button::class.java).first { it.text == "完成" }.performClick()
        }

        // Picks positions 0 and 2 of the three images in multiple mode.
        val chosen = choose(FileInput(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"), pickAndFinish(0, 2))!!
        assertEquals(2, chosen.size)
        for (uri in chosen) {
            val file = File(uri.path!!)
            // Each returned file must be a compressed copy inside luban_disk_cache, non-empty and
            // smaller than the first original.
            assertEquals(File(AppHost.app.cacheDir, "luban_disk_cache"), file.parentFile)
            assertTrue(file.length() in 1 until File(images[0]).length())
        }

        // The 12-second video is turned away: the answer is an empty array rather than null, and a
        // toast states the 10-second limit.
        assertEquals(0, choose(FileInput(FileChooserParams.MODE_OPEN, "video/*"), pickAndFinish(0))!!.size)
        assertEquals("请上传小于10秒的视频", onMain { ShadowToast.getTextOfLatestToast() })
        // Every player the app made must be released; an empty list fails, so at least one player
        // has to have been created.
        assertTrue(players.isNotEmpty() && players.all { it.state == ShadowMediaPlayer.State.END })

        // Backing out of the album without a pick also answers with an empty array.
        assertEquals(0, choose(FileInput(FileChooserParams.MODE_OPEN, "image/*")) { it.onBackPressed() }!!.size)
    }
}
