/*
 * Holds app-wide configuration values with empty strings and null as defaults; only homeUrl can be
 * reassigned after construction.
 */
package tech.telbebex.livechat.app.api.other

data class ApkConfig(
    val appName: String = "",
    val upgrade: Boolean = false,
    var homeUrl: String = "",
    val agreementUrl: String = "",
    val privacyUrl: String = "",
    val mobConfig: MobConfig? = null,
    val qqAppId: String = "",
    val weChatAppId: String = "",
    val weChatSecret: String = ""
)
