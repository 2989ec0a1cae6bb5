/*
 * Holds a red packet's start and end times and its url.
 */
package tech.telbebex.livechat.app.api.chat

import java.util.Date

data class RedPacketMessage(
  val startTime: Date,
  val endTime: Date,
  val url: String
)
