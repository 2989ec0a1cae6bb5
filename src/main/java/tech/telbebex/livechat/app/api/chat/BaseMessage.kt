/*
 * Holds the fields shared by every chat message: id, sequence number, sender and receiver ids,
 * protocol code, state and creation time, all mutable with defaults.
 */
package tech.telbebex.livechat.app.api.chat

import java.util.Date

open class BaseMessage(
    var id: Long = 0,
    var seq: Long = 0,
    var senderId: String = "",
    var receiverId: String = "",
    var protocol: Int = 0,
    var state: Int = 0,
    var createdAt: Date = Date()
) {
    companion object {
        val STATE_UNREAD = 1
        val STATE_READ = 2
        val STATE_TO_SEND = 3
        val STATE_SENDIND = 4
        val STATE_SEND_FAIL = 5
    }

    /**
     * Copies each field; createdAt passes the same Date reference, so both messages share one
     * mutable Date.
     */
    constructor(o: BaseMessage) : this(o.id, o.seq, o.senderId, o.receiverId, o.protocol, o.state, o.createdAt)

    override fun toString(): String {
        return "BaseMessage(id=$id, seq=$seq, senderId=$senderId, receiverId=$receiverId, protocol=$protocol, state=$state, createdAt=$createdAt)"
    }
}
