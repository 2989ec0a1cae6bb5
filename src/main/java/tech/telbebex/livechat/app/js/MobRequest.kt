/*
 * Holds three strings named for complete, failure and cancel outcomes, all empty by default.
 */
package tech.telbebex.livechat.app.js

data class MobRequest(
    val onComplete: String = "",
    val onFailure: String = "",
    val onCancel: String = ""
)
