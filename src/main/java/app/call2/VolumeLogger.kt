/*
 * Qiniu RTC audio volume callback that only writes each reported volume to the Timber debug log
 * and ignores the track info.
 */
package app.call2

import timber.log.Timber

import com.qiniu.droid.rtc.QNAudioVolumeCallback
import com.qiniu.droid.rtc.QNTrackInfo

object VolumeLogger : QNAudioVolumeCallback {

    override fun onVolumeChanged(info: QNTrackInfo?, volume: Double) {
        Timber.d("local audio volume $volume")
    }
}
