/*
 * Fetches the beauty setting from the API and stores it in AppData only when the call succeeded
 * and returned data.
 */
package app.feature.common

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData

suspend fun getBeautySettingJob() {
    val resp = ApiProvider.otherApi.getBeautySetting()
    val beauty = resp.data
    if (resp.isSuccess && beauty != null) {
        AppData.beautySetting = beauty
    }
}
