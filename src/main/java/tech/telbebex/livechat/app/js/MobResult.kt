/*
 * Holds token, opToken, operator and accessToken strings, all empty by default.
 */
package tech.telbebex.livechat.app.js

data class MobResult(
    val token: String = "",
    val opToken: String = "",
    val operator: String = "",
    val accessToken: String = ""
)
