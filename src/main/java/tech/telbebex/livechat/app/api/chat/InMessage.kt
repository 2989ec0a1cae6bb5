/*
 * Message with an undecoded Gson JsonElement payload, the target type for JSON parsing in
 * ChatUser.
 */
package tech.telbebex.livechat.app.api.chat

import com.google.gson.JsonElement

class InMessage : Message<JsonElement>(BaseMessage())
