/*
 * Checks that Robolectric builds the application from this app's manifest and resources, reading
 * back its package name and app_name string.
 */
package tech.telbebex.livechat.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("tech.telbebex.livechat.app", app.packageName)
        assertEquals("LiveChat", app.getString(R.string.app_name))
    }
}
