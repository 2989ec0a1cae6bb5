/*
 * Sets ApiProvider.userAgent as the only User-Agent, times the call down the chain, then logs the
 * URL, Cookie, request body, Set-Cookie and response body through Timber. The response body is
 * read in full for the log, so a new body built from the same bytes and content type replaces it.
 */
package tech.telbebex.livechat.app.api

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import timber.log.Timber

object LogInterceptor : Interceptor {
    /**
     * Copies the body into an okio Buffer and decodes it as UTF-8. A null body returns an empty
     * string, which skips the body log line.
     */
    private fun readRequestBody(body: RequestBody?): String {
        if (body == null) return ""

        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }

    @Throws(ApiException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val requestBuilder = request.newBuilder()

        val headers = request.headers.newBuilder()
            .removeAll("User-Agent")
            .add("User-Agent", ApiProvider.userAgent)
            .build()

        requestBuilder.headers(headers)

        val innerRequest = requestBuilder.build()

        val startMs = System.currentTimeMillis()
        val response = chain.proceed(innerRequest)
        // tookMs spans only the proceed call through the rest of the chain, not the logging after
        // it.
        val tookMs = System.currentTimeMillis() - startMs

        val mediaType = response.body!!.contentType()
        // This reads the whole body into memory as bytes, so a gzip or binary body passes unchanged.
        val bytes = response.body!!.bytes()
        val content = String(bytes)


        Timber.d("----------Request Start----------------")
        Timber.d("request url: %s", innerRequest.url.toUrl())
        // The Cookie line is logged only when the header is present and non-empty.
        if (innerRequest.headers["Cookie"].isNullOrEmpty().not()) {
            Timber.d("request Cookie: %s", innerRequest.headers["Cookie"])
        }

        val requestBodyContent = readRequestBody(innerRequest.body)
        if (requestBodyContent.isNotEmpty()) {
            Timber.d("\n%s", requestBodyContent)
        }
        response.header("Set-Cookie")?.let {
            Timber.d("response cookie: %s", it)
        }
        Timber.d("response:\n %s", content)
        Timber.d("----------Request End:" + tookMs + "毫秒----------")
        // The original body was consumed above, so a fresh one is attached.
        return response.newBuilder()
            .body(bytes.toResponseBody(mediaType))
            .build()
    }
}
