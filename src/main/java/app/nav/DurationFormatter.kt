/*
 * Turns two Dates, or a raw second count, into a Chinese-labelled duration that shows only the
 * units it needs.
 */
package app.nav

import java.util.Date

/**
 * 格式化通话时长
 */
fun formatCallDuration(endTime: Date, startTime: Date): String {
    val duration = (endTime.time - startTime.time) / 1000
    return "通话时长：" + formatSeconds(duration)
}

/**
 * 格式化秒数为时长字符串
 */
fun formatSeconds(duration: Long): String {
    val m = 60L
    val minute = duration / m
    val h = minute / m
    val s = duration % m
    val mm = minute % 60
    // Example: 3725 seconds gives minute 62, h 1, mm 2 and s 5, so the result is "1时2分5秒".
    return if (h > 0) {
        String.format("%d时%d分%d秒", h, mm, s)
    } else if (minute > 0) {
        String.format("%d分%d秒", mm, s)
    } else {
        String.format("%d秒", s)
    }

}
