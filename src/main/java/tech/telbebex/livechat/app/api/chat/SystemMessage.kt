/*
 * Single-field holder for the text of a system message.
 */
package tech.telbebex.livechat.app.api.chat

data class SystemMessage(
  val content: String
)
