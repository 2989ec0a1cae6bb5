/*
 * Carries the chat user id sent to ChatApi.markRead; it defaults to an empty string.
 */
package tech.telbebex.livechat.app.api.chat

data class MarkReadRequest(
  val chatUserId: String = ""
)
