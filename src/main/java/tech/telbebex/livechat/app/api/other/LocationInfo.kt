package tech.telbebex.livechat.app.api.other

/**
 * 定位信息, 随 user/get 上报
 */
data class LocationInfo(
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var provinceOfGPS: String = "",
    var cityOfGPS: String = "",
    var addrStr: String = "",
    var street: String = ""
)
