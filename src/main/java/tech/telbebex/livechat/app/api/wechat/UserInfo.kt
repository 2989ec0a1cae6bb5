/*
 * Profile fields that Gson fills by matching each property name to its JSON key.
 */
package tech.telbebex.livechat.app.api.wechat

data class UserInfo(
    val openid: String,
    val nickname: String,
    val sex: String,
    val province: String,
    val city: String,
    val headimgurl: String,
    val unionid: String,
)
