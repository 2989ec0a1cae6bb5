/*
 * Pairs the invited receiver's id with the requested call type for invite.
 */
package tech.telbebex.livechat.app.api.call

data class InviteRequest(val receiverId: String, val callType: Int)
