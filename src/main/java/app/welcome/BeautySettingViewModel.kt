/*
 * Sends a beauty setting to the server through the other API and, on success, caches it in AppData
 * and posts a result event.
 */
package app.welcome

import app.base.BaseViewModel
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.other.BeautySetting
import tech.telbebex.livechat.app.app.AppData

/**
 * 美化设置的操作类
 */
class BeautySettingViewModel : BaseViewModel() {
    /**
     * 保存美化设置
     */
    fun saveBeautySetting(s: BeautySetting) {
        launchWithLoading(block = {
            val response = ApiProvider.otherApi.saveBeautySetting(s)
            if (response.isSuccess) {
                // The cache is updated only after the server accepts the save, so a failed request
                // leaves the old setting in place.
                AppData.beautySetting = s
                resultEvent.postValue(Response.protocol(1))
            }
            response
        })
    }
}
