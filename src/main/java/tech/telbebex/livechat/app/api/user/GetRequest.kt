/*
 * Bundles location, device, push channel and apk details for UserApi.get; apkInfo alone may stay
 * null.
 */
package tech.telbebex.livechat.app.api.user

import tech.telbebex.livechat.app.api.ApkInfo
import tech.telbebex.livechat.app.api.other.LocationInfo

data class GetRequest(
    var locationInfo: LocationInfo = LocationInfo(),
    var deviceInfo: DeviceInfo = DeviceInfo(),
    var baiduPushChannelId: String = "",
    var apkInfo: ApkInfo? = null
)
