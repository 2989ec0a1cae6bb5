/*
 * Gives each thread its own SimpleDateFormat, since one instance must not be shared across
 * threads; each thread builds its copy on its first get().
 */
package app.core.format

import java.text.SimpleDateFormat

object DateFormats {
  val formatter = ThreadLocal<SimpleDateFormat>()

  val full = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat? {
      return SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
  }

  val ymd = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat? {
      return SimpleDateFormat("yyyy-MM-dd")
    }
  }
}
