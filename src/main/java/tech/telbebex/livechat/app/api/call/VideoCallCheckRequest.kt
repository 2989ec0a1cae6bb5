/*
 * Links a call id to the image URL submitted through checkVideo.
 */
package tech.telbebex.livechat.app.api.call

data class VideoCallCheckRequest(val callId: Long, val imageUrl: String)
