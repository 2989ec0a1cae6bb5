/*
 * Receives Baidu location fixes. It copies the first fix that has a city into the shared
 * LocationInfo, then stops the client and passes that info as JSON to the page bridge.
 */
package app.feature.common

import app.nav.JsonUtils
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import timber.log.Timber
import tech.telbebex.livechat.app.common.Location

class LocationReceiver(private val location: Location) : BDAbstractLocationListener() {
  override fun onReceiveLocation(bdLocation: BDLocation?) {
    // Fixes with no city are dropped, so the periodic scan keeps running until a usable one
    // arrives.
    if (bdLocation == null || bdLocation.city.isNullOrBlank()) {
      return
    }

    location.locationInfo.longitude = bdLocation.longitude
    location.locationInfo.latitude = bdLocation.latitude

    location.locationInfo.provinceOfGPS = bdLocation.province
    location.locationInfo.cityOfGPS = bdLocation.city
    location.locationInfo.addrStr = bdLocation.addrStr
    location.locationInfo.street = bdLocation.street

    // Stopping and clearing the client ends the scan that StartLocationAction started.
    location.locationClient?.stop()
    location.locationClient = null
    location.qtJs.onLocationResult(JsonUtils.toJson(location.locationInfo))
    Timber.d("定位完成 locationInfo:" + location.locationInfo)
  }
}
