/*
 * Holds the client's platform (Android by default), its app version string and optional APK info.
 */
package tech.telbebex.livechat.app.api.other

import tech.telbebex.livechat.app.api.ApkInfo

data class VersionCheck(
    val platform: String = PLATFORM_ANDROID,
    val appVersion: String = "",
    val apkInfo: ApkInfo? = null
){

    companion object{
        const val PLATFORM_ANDROID = "android"
    }
}
