/*
 * Copies the API client's cookie-jar cookies for the API base origin into a WebView CookieManager,
 * under the page URL's origin, then flushes them to storage.
 */
package app.nav

import timber.log.Timber

import android.webkit.CookieManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import tech.telbebex.livechat.app.api.ApiProvider

/**
 * 管理WebView中的cookie
 *
 */

object CookieSync {
    fun syncCookies(url: String, cookieManager: CookieManager) {
        val origin = getOrigin(ApiProvider.baseUrl)
        val cookies = ApiProvider.cookieJar.loadForRequest(origin.toHttpUrl())
        if (cookies.isNotEmpty()) {
            val webViewOrigin = getOrigin(url)
            cookies.forEach {
                Timber.d("设置 $url cookie, ${it.name}")
                // Only name and value are copied; the jar's domain, path and expiry attributes are
                // dropped.
                cookieManager.setCookie(webViewOrigin, "${it.name}=${it.value}")
            }
            cookieManager.flush()
        } else {
            Timber.d("url:%s 没有cookie", origin)
        }
    }


    fun getOrigin(url: String): String {
        var index = url.indexOf("://")
        if (index == -1) return url
        index = url.indexOf("/", index + 3)
        if (index == -1) return url
        return url.substring(0, index)
    }
}
