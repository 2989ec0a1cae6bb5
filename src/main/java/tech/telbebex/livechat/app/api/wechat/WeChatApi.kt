/*
 * Retrofit suspend calls for WeChat sign-in: the authorization code is exchanged for a token and
 * openid, and those two then fetch the user's profile.
 */
package tech.telbebex.livechat.app.api.wechat

import retrofit2.http.GET
import retrofit2.http.Query

interface WeChatApi {
    /**
     * The absolute URL replaces any base URL, and grant_type stays fixed in the query.
     */
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token?grant_type=authorization_code")
    suspend fun GetAccessToken(
        @Query("appid") appid: String,
        @Query("secret") secret: String,
        @Query("code") code: String,
    ): AccessTokenResponse

    @GET("https://api.weixin.qq.com/sns/userinfo?lang=zh_CN")
    suspend fun GetUserInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openid: String,
    ): UserInfo
}
