/*
 * Holds a page's Baidu LocationClient and its latest LocationInfo, next to the activity and the
 * qtJs bridge.
 */
package tech.telbebex.livechat.app.common

import androidx.fragment.app.FragmentActivity
import app.welcome.JsBridge2
import com.baidu.location.LocationClient
import tech.telbebex.livechat.app.api.other.LocationInfo

/**
 * 页面发起的定位: 百度定位客户端和最近一次结果, 结果交给 qtJs
 */
class Location(val activity: FragmentActivity, val qtJs: JsBridge2) {
    var locationClient: LocationClient? = null
    var locationInfo = LocationInfo()
}
