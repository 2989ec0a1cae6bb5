/*
 * Immutable group of four verification strings; every one must be supplied.
 */
package tech.telbebex.livechat.app.api.user

data class MobVerify(
    val appKey: String,
    val token: String,
    val opToken: String,
    val operator: String
)
