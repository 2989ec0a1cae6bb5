package app.welcome

import tech.telbebex.livechat.app.api.Response

/**
 * 向 resultEvent 发送 protocol 为 3 的响应
 */
suspend fun WelcomeViewModel.fetchBaseUrl() {
    // Nothing here suspends; the body only posts resultEvent once.
    resultEvent.postValue(Response.protocol(3))
}
