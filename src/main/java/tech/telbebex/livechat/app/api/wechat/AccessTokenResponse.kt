/*
 * Holds the token, openid and unionid that Gson parses from the code-exchange reply.
 */
package tech.telbebex.livechat.app.api.wechat

import com.google.gson.annotations.SerializedName

data class AccessTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    val openid: String,
    val unionid: String,
)
