/*
 * Describes a share with title, description, image, url, and complete and cancel strings. The type
 * field takes one of the companion constants and defaults to 1, which is TYPE_QQ.
 */
package tech.telbebex.livechat.app.js

data class ShareRequest(
    val type: Int = 1,
    val title: String = "",
    val description: String = "",
    val image: String = "",
    val url: String = "",
    val onComplete: String = "",
    val onCancel: String = ""
) {
    companion object {
        const val TYPE_QQ = 1
        const val TYPE_QZONE = 2
        const val TYPE_WX_SESSION = 3
        const val TYPE_WX_TIMELINE = 4
    }
}
