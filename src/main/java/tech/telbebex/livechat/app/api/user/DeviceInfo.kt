/*
 * Mutable device identity record; each field defaults to empty or zero, so a blank instance can be
 * filled in later.
 */
package tech.telbebex.livechat.app.api.user

data class DeviceInfo(
    var id: String = "",
    var phoneType: String = "",
    var sysType: String = "",
    var androidId: String = "",
    var serial: String = "",
    var imei: String = "",
    var imsi: String = "",
    var apkSeq: Int = 0,
    var buildId: String = "",
    var buildModel: String = "",
    var buildInfo: String = ""
)
