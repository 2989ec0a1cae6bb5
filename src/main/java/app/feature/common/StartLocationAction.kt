/*
 * Runs after the location permission request and starts a fresh Baidu location session. Any
 * earlier client is stopped. A new client is configured, registered with a LocationReceiver,
 * stored on the shared Location and started. The receiver stops it once a fix with a city arrives.
 */
package app.feature.common

import android.content.Context
import android.location.LocationManager
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.location.LocationClientOption.LocationMode
import com.github.florent37.runtimepermission.PermissionResult
import tech.telbebex.livechat.app.api.other.LocationInfo
import tech.telbebex.livechat.app.common.Location

class StartLocationAction(private val location: Location) : (PermissionResult)->Unit {
  override fun invoke(result: PermissionResult) {
    // Stopping the old client first keeps its listener from writing into the info that is reset
    // below.
    if (location.locationClient != null) {
      location.locationClient!!.stop()
      location.locationClient = null
    }
    val activity = location.activity
    val receiver = LocationReceiver(location)
    val client = LocationClient(activity.applicationContext)
    //声明LocationClient类实例并配置定位参数
    val option = LocationClientOption()
    option.openGps = true // 打开gps
    option.setIsNeedAddress(true) // 返回地址

    // 定位返回的是百度经纬度
    option.coorType = "bd09ll"

    // Asks for a fix every 1000 ms until LocationReceiver stops the client.
    option.scanSpan = 1000

    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    // With GPS enabled, only device sensors are used; otherwise the Hight_Accuracy mode is used.
    if (gps) {
      option.locationMode = LocationMode.Device_Sensors
    } else{
      option.locationMode = LocationMode.Hight_Accuracy
    }

    client.locOption = option
    client.registerLocationListener(receiver)
    location.locationClient = client
    location.locationInfo = LocationInfo()
    location.locationClient?.start()
  }
}
