/*
 * Adds text content to BaseMessage, with constructors for an empty message, one copied from a
 * Message and one newly composed.
 */
package tech.telbebex.livechat.app.api.chat

import java.util.Date

class ChatMessage : BaseMessage {
    constructor() : super()

    /**
     * Copies only the header fields of message, not its payload, so content stays empty.
     */
    constructor(message: Message<Any>) : this() {
        id = message.id
        seq = message.seq
        senderId = message.senderId
        receiverId = message.receiverId
        protocol = message.protocol
        state = message.state
        createdAt = message.createdAt
    }

    constructor(protocol: Int, content: String) : this() {
        this.protocol = protocol
        this.content = content
        this.createdAt = Date()
    }

    var content = ""
}
