/*
 * Links a call id to the voice URL submitted through checkVoice.
 */
package tech.telbebex.livechat.app.api.call

data class VoiceCallCheckRequest(val callId: Long, val voiceUrl: String)
