/*
 * Logs any Throwable raised while the rest of the OkHttp chain runs, then rethrows it as
 * ApiException with the request URL in the message, so callers of this interceptor see one
 * exception type.
 */
package tech.telbebex.livechat.app.api

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

object ExceptionInterceptor : Interceptor {

    @Throws(ApiException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (e: Throwable) {
            Timber.e(e, "网络异常, url:${request.url} message: ${e.message}")
            throw ApiException("网络异常, url:${request.url} message: ${e.message}", e)
        }
    }
}
