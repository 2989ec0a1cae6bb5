/*
 * A base ViewModel that runs suspend blocks on the IO dispatcher and reports loading state, server
 * failures and exceptions through LiveData; subclasses can opt into EventBus.
 */
package app.base

import timber.log.Timber

import androidx.lifecycle.MutableLiveData as LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import tech.telbebex.livechat.app.api.ApiException
import tech.telbebex.livechat.app.api.ApiExceptionEvent
import tech.telbebex.livechat.app.api.Response

open class BaseViewModel : ViewModel() {
    /**
     * Acts as an opt-in flag rather than a record of registration: subclasses override it to true
     * so that register and onCleared touch the EventBus.
     */
    protected open var isRegistered = false
    val responseLiveData = LiveData<Response<Any>>()
    val loadingLiveData = LiveData(false)
    val resultEvent = SingleLiveEvent<Response<Any>>()

    override fun onCleared() {
        if (isRegistered) {
            // unregister this view model from the event bus
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Called by ViewModelFactory right after creation; it does nothing unless the subclass set
     * isRegistered.
     */
    open fun register() {
        if (isRegistered) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Everything is posted with postValue because the block runs off the main thread.
     */
    fun <T : Any?> launchWithLoading(
        setLoading: Boolean = true,
        block: suspend () -> T,
    ) {
        viewModelScope.launch(viewModelScope.coroutineContext + Dispatchers.IO) {
            if (setLoading) {
                loadingLiveData.postValue(true)
            }
            try {
                val value = block()
                Timber.d("$value")
                // A Response that comes back without success is turned into an error with the same
                // code and message. A null message becomes an empty string, and other return
                // values are only logged.
                if (value is Response<*> && !value.isSuccess) {
                    Timber.e("返回失败: $value")
                    responseLiveData.postValue(Response.error(value.code, value.message ?: ""))
                }
            } catch (ate: ApiException) {
                Timber.e(ate, "App 异常, t:%s", ate.message)
                responseLiveData.postValue(Response.error(Response.CODE_ERR_API, "网络异常"))
                EventBus.getDefault().post(ApiExceptionEvent(ate))
            } catch (t: Throwable) {
                Timber.e(t, "App 异常, t:%s", t.message)
                responseLiveData.postValue(Response.error(Response.CODE_ERR_EXCEPTION, "系统错误"))
            } finally {
                if (setLoading) {
                    loadingLiveData.postValue(false)
                }
            }
        }
    }

}
