/*
 * Sends log entries as JSON to the server's "log" endpoint, each tagged with a numeric level and
 * the current user agent. Each public method only picks the level, from debug 0 to error 3, and
 * hands off to log. log posts on a background coroutine, so callers never wait on the network. It
 * uses its own client, which has none of ApiProvider's interceptors, cookie jar or cache.
 */
package tech.telbebex.livechat.app.api

import app.nav.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tech.telbebex.livechat.app.api.other.Log
import java.util.concurrent.TimeUnit

object ApiLogger {
    private val okHttpClient = OkHttpClient.Builder()
        .dns(XDns(5L))
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    private fun log(level: Int, obj: Any?) {
        GlobalScope.launch(Dispatchers.IO) {
            // Strings pass through as they are and null becomes the text "null"; any other object
            // is serialized to JSON.
            val content =
                if (obj == null || obj is String) obj.toString() else JsonUtils.toJson(obj)
            val body = JsonUtils.toJson(Log(level, ApiProvider.userAgent, content))
            // Any failure is swallowed. The response is closed at once because only the send
            // matters.
            runCatching {
                okHttpClient.newCall(
                    Request.Builder()
                        .url(ApiProvider.baseUrl + "log")
                        .addHeader("User-Agent", ApiProvider.userAgent)
                        .post(body.toRequestBody("application/json;charset=utf-8".toMediaType()))
                        .build()
                ).execute().close()
            }
        }
    }

    fun debug(obj: Any?) {
        log(0, obj)
    }

    fun info(obj: Any?) {
        log(1, obj)
    }

    fun warn(obj: Any?) {
        log(2, obj)
    }

    fun error(obj: Any?) {
        log(3, obj)
    }
}
