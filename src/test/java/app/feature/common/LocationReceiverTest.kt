/*
 * Feeds locations straight to the receiver of a web screen whose page has named a location
 * callback. It checks that a null fix or one with a blank city changes nothing, and that a fix
 * with a city stops and drops the location client and calls the page's callback with the place.
 */
package app.feature.common

import android.content.Intent
import android.os.Looper
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.common.WebViewActivity

@RunWith(RobolectricTestRunner::class)
class LocationReceiverTest {
    @Test
    fun onlyAFixWithACityStopsTheClientAndReachesThePage() {
        ApiProvider.init() // as the start does before a web screen opens
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", "about:blank")).setup().get()
        val location = screen.location
        // The name that the script sent to the page must call.
        screen.jsBridge!!.locationCallback = "onLocation"
        val client = LocationClient(screen)
        client.start()
        // Gives the receiver a started client whose state shows whether it was stopped.
        location.locationClient = client
        val receiver = LocationReceiver(location)
        val webView = shadowOf(screen.binding.webView)

        receiver.onReceiveLocation(null)
        // A city of one space counts as no city, same as a null fix.
        receiver.onReceiveLocation(BDLocation().apply { latitude = 30.27; longitude = 120.15; city = " " })
        shadowOf(Looper.getMainLooper()).idle()
        // No script ran and the client keeps running, so the receiver goes on waiting for a usable
        // fix.
        assertNull(webView.lastEvaluatedJavascript)
        assertTrue(client.isStarted)

        receiver.onReceiveLocation(BDLocation().apply {
            latitude = 30.27; longitude = 120.15; province = "浙江省"; city = "杭州市"; street = "文三路"; addrStr = "浙江省杭州市文三路"
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(client.isStarted)
        // The client is stopped and also cleared from the screen's location object.
        assertNull(location.locationClient)
        val js = webView.lastEvaluatedJavascript
        // The callback is called by name with a quoted string argument that contains the city.
        assertTrue(js, js.startsWith("javascript: onLocation(\""))
        assertTrue(js, js.contains("杭州市"))
    }
}
