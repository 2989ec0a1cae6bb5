/*
 * Tests BaseViewModel. ViewModelFactory registers subscribing view models on EventBus, and
 * clearing the store unregisters them. launchWithLoading turns a thrown exception or a returned
 * error Response into responseLiveData and always ends loading.
 */
package app.base

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.telbebex.livechat.app.api.ApiException
import tech.telbebex.livechat.app.api.Response

class EventViewModel : BaseViewModel() {
    override var isRegistered = true

    @Subscribe
    fun onEvent(event: String) {
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {
    @Test
    fun factoryRegistersAndClearingUnregisters() {
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelFactory)[EventViewModel::class.java]
        assertTrue(EventBus.getDefault().isRegistered(vm))
        store.clear()
        assertFalse(EventBus.getDefault().isRegistered(vm))
    }

    @Test
    fun failuresBecomeErrorResponsesAndLoadingEnds() {
        // ApiException maps to -2, any other exception to -3, and a returned error Response keeps
        // its own code and message.
        assertEquals(-2 to "网络异常", failureOf { throw ApiException("down") })
        assertEquals(-3 to "系统错误", failureOf { throw IllegalStateException() })
        assertEquals(7 to "no", failureOf { Response.error<Any>(7, "no") })
    }

    private fun failureOf(block: suspend () -> Any): Pair<Int, String?> {
        val vm = BaseViewModel()
        vm.launchWithLoading(block = block)
        val deadline = System.currentTimeMillis() + 5000
        // Idles the main looper until a response is set and loading has ended, giving up after 5
        // s. The loading assert below then fails on timeout.
        while ((vm.responseLiveData.value == null || vm.loadingLiveData.value == true)
            && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(false, vm.loadingLiveData.value)
        return vm.responseLiveData.value!!.let { it.code to it.message }
    }
}
