/*
 * Read-only profile fields, each defaulting to an empty string.
 */
package tech.telbebex.livechat.app.api

data class QQUser(
    val openid: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val gender: String = ""
)
