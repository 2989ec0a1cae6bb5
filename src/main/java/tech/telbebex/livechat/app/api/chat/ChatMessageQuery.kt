/*
 * Carries the id of the chat partner whose messages are queried.
 */
package tech.telbebex.livechat.app.api.chat

data class ChatMessageQuery(
    val chatUserId: String
)
