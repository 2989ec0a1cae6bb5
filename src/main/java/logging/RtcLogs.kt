/*
 * Timber logging helpers for RTC room errors, room state changes and per-track statistics. Remote
 * statistics lists are logged one report per line under the tag remote.
 */
package logging

import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNStatisticsReport
import timber.log.Timber

/**
 * Log lines for the call screens' RTC events.
 */
fun logRoomError(errorCode: Int) {
    Timber.e("RTC room error %d", errorCode)
}

fun logRoomState(state: QNRoomState?) {
    Timber.i("RTC room state %s", state)
}

fun logRemoteStatistics(reports: List<QNStatisticsReport>) {
    for (report in reports) {
        logTrackStatistics("remote", report)
    }
}

fun logTrackStatistics(tag: String, report: QNStatisticsReport) {
    // Writes a report's size, frame rate, bitrates, loss rates and rtt as one debug line, prefixed
    // by the caller's tag.
    Timber.d(
        "%s user %s track %s %s: %dx%d@%d, bitrate audio %d video %d, lost audio %d video %d, rtt %d",
        tag, report.userId, report.trackId, report.trackKind, report.width, report.height, report.frameRate,
        report.audioBitrate, report.videoBitrate, report.audioPacketLostRate, report.videoPacketLostRate, report.rtt
    )
}
