/*
 * Implements ChatApi by passing markRead straight to the wrapped chatApi and returning its
 * response as is.
 */
package tech.telbebex.livechat.app.api.chat

import tech.telbebex.livechat.app.api.Response

class MockChatApi(
  private val chatApi: ChatApi
): ChatApi {

  override suspend fun markRead(request: MarkReadRequest): Response<Any> {
    return chatApi.markRead(request)
  }
}
