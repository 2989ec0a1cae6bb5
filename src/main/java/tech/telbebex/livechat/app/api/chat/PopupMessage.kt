/*
 * Popup text with a display mode. valid is true only while popupTime falls on the same calendar
 * day as the current date.
 */
package tech.telbebex.livechat.app.api.chat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class PopupMessage(
  val content: String,
  val type: Int = TYPE_ONCE,
  var popupTime: Date = Date()
) {

  companion object {
    // 显示1次
    const val TYPE_ONCE = 1
    // 每天显示一次
    const val TYPE_DAILY = 2
  }

  val valid: Boolean
    get() {
      val now = Date()
      val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
      // Compares yyyy-MM-dd strings in the default time zone, so the time of day does not matter.
      return sdf.format(popupTime) == sdf.format(now)
    }
}
