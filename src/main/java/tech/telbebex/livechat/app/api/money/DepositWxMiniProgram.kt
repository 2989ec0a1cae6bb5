/*
 * Holds a user name and a path as two required strings.
 */
package tech.telbebex.livechat.app.api.money

data class DepositWxMiniProgram(
    val userName: String,
    val path: String,
)
