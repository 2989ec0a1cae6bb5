/*
 * Request body naming the user whose chat messages are cleared.
 */
package tech.telbebex.livechat.app.api.chat

data class ClearChatMessageRequest(
    val userId:String = ""
)
