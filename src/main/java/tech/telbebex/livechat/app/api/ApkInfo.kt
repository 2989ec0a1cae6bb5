/*
 * Read-only install details, except installInfo, which can be reassigned after construction.
 */
package tech.telbebex.livechat.app.api

data class ApkInfo(
    val majia: Boolean = false,
    val apkSeq: Int = 0,
    val appStore: String = "",
    val inviteUid: String = "",
    var installInfo: String = ""
)
