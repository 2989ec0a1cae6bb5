/*
 * Holds a user's profile alongside one call's type, state, creation time and duration in seconds.
 * It implements UserProfile from its own avatar, gender and userId fields, and its getters turn
 * age, call type and duration into display text.
 */
package tech.telbebex.livechat.app.api.call

import app.user.UserProfile
import java.util.Date

data class CallUser(
    var id: Long = 0,
    var userId: String = "",
    var avatar: String = "",
    var nickname: String = "",
    var gender: Int = 0,
    var age: Int = 0,
    var callType: Int = 0,
    var state: Int = 0,
    var isReceived: Boolean = false,

    /** 建立时间 */
    var createdAt: Date = Date(),

    /** 通话时长（秒）*/
    var timeInSeconds: Int = 0
) : UserProfile {
    /**
     * Appends the Chinese age unit, e.g. 25 becomes "25岁". ageString gives the bare number.
     */
    val ageStr: String
        get() = "${age}岁"

    val ageString: String
        get() = age.toString()

    /**
     * Any callType other than Call.TYPE_VIDEO, including the default 0, is shown as voice.
     */
    val callTypeStr: String
        get() = if (callType == Call.TYPE_VIDEO) "视频" else "语音"

    /**
     * Call.timeStr also takes state, so the same duration can be formatted differently depending
     * on the call's state.
     */
    val timeStr: String
        get() = Call.timeStr(state, timeInSeconds)

    override fun avatar(): String = avatar

    override fun gender(): Int = gender

    override fun userId(): String = userId
}
