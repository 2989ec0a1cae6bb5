/*
 * Names Qiniu RTC engine event listeners for calls; adds no members.
 */
package app.call2

import com.qiniu.droid.rtc.QNRTCEngineEventListener

interface RtcEventListener: QNRTCEngineEventListener {

}
