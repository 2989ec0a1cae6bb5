package app.base

import androidx.lifecycle.MutableLiveData as LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscription
import tech.telbebex.livechat.app.api.ApiException
import tech.telbebex.livechat.app.api.ApiExceptionEvent
import tech.telbebex.livechat.app.api.Response
import java.util.logging.Level

/**
 * Subclasses must override isRegistered to true to join the event bus. With the default false,
 * register and onCleared do nothing.
 */
open class BaseViewModel : ViewModel() {
    protected open var isRegistered = false
    val responseLiveData = LiveData<Response<Any>>()
    val loadingLiveData = LiveData(false)
    val resultEvent = SingleLiveEvent<Response<Any>>()

    override fun onCleared() {
        if (isRegistered) {
            // unregister this view model from the event bus
            val eventBus = EventBus.getDefault()
            // Locking the default bus keeps concurrent onCleared calls from editing the same lists
            // at once.
            synchronized(eventBus) {
                val subscribedTypes = eventBus.b[this]
                if (subscribedTypes != null) {
                    for (eventType in subscribedTypes) {
                        val subscriptions = eventBus.a[eventType]
                        if (subscriptions != null) {
                            var size = subscriptions.size
                            var i = 0
                            while (i < size) {
                                val subscription: Subscription = subscriptions[i]
                                if (subscription.a === this) {
                                    subscription.c = false
                                    subscriptions.removeAt(i)
                                    // Stepping back and shrinking the bound rechecks the element
                                    // that shifted into slot i. For example, removing index 1 of 3
                                    // leaves 2 entries and index 1 is tested again.
                                    i--
                                    size--
                                }
                                i++
                            }
                        }
                    }
                    eventBus.b.remove(this)
                } else {
                    eventBus.r.a(Level.WARNING, "Subscriber to unregister was not registered before: $javaClass")
                }
            }
        }
    }

    fun register() {
        if (isRegistered) {
            EventBus.getDefault().j(this)
        }
    }

    fun <T : Any?> launchWithLoading(
        setLoading: Boolean = true,
        block: suspend () -> T,
    ) {
        // The work is cancelled when the view model is cleared. It runs on IO, so LiveData is only
        // updated via postValue.
        viewModelScope.launch(viewModelScope.coroutineContext + Dispatchers.IO) {
            if (setLoading) {
                loadingLiveData.postValue(true)
            }
            try {
                val value = block()
                s.a.a.d.a("$value")
                // Only failed Responses are reported. Every other result is just logged.
                if (value is Response<*> && !value.isSuccess) {
                    s.a.a.d.c("返回失败: $value")
                    responseLiveData.postValue(Response.error(value.code, value.message))
                }
            } catch (ate: ApiException) {
                s.a.a.d.e(ate, "App 异常, t:%s", ate.message)
                // -2 marks network errors and -3 marks anything else.
                responseLiveData.postValue(Response.error(-2, "网络异常"))
                EventBus.getDefault().f(ApiExceptionEvent(ate))
            } catch (t: Throwable) {
                s.a.a.d.e(t, "App 异常, t:%s", t.message)
                responseLiveData.postValue(Response.error(-3, "系统错误"))
            } finally {
                // Loading is cleared on success and on every caught failure.
                if (setLoading) {
                    loadingLiveData.postValue(false)
                }
            }
        }
    }

}
