/*
 * Holds base and H5 URLs plus a mutable, initially empty list of API URLs.
 */
package tech.telbebex.livechat.app.api

data class QutaoConfig(
    val baseUrl: String = "",
    val h5Url: String = "",
    val apiUrls: MutableList<String> = mutableListOf()
)
