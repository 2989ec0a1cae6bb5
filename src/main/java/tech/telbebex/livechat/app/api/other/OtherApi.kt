/*
 * Retrofit service of suspend POST calls for app and APK config, a version check, reading and
 * saving beauty settings, and an upload token, with each result wrapped in Response.
 */
package tech.telbebex.livechat.app.api.other

import retrofit2.http.Body
import retrofit2.http.POST
import tech.telbebex.livechat.app.api.Response

/**
 * 应用配置、版本、美颜设置和七牛上传 token
 */
interface OtherApi {
    @POST("other/getAppConfig")
    suspend fun getAppConfig(): Response<AppConfig>

    @POST("other/getApkConfig")
    suspend fun getApkConfig(@Body req: GetApkConfigRequest): Response<ApkConfig>

    @POST("other/getAppVersion")
    suspend fun getAppVersion(@Body req: VersionCheck): Response<AppVersion>

    @POST("other/getBeautySetting")
    suspend fun getBeautySetting(): Response<BeautySetting>

    /**
     * Sends the same BeautySetting type that getBeautySetting returns; the reply body is untyped.
     */
    @POST("other/saveBeautySetting")
    suspend fun saveBeautySetting(@Body req: BeautySetting): Response<Any>

    /**
     * The token comes back as a plain string inside Response.
     */
    @POST("other/getToken")
    suspend fun getToken(): Response<String>
}
