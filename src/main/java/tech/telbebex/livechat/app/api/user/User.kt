/*
 * Holds one chat user's profile as Gson reads it from JSON, with the JSON field userId going into
 * id, and turns the raw fields into display strings and visibility flags for the UI. Many derived
 * getters compare this user with AppData.currentUser or read AppData.appConfig, so both must be
 * set before those getters run or the !! assertions throw. Reserved ids "1" to "3" get fixed
 * nicknames at construction, and equality and hashing use only the five constructor fields.
 */
package tech.telbebex.livechat.app.api.user

import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import tech.telbebex.livechat.app.R
import app.nav.UiUtils
import app.user.UserProfile

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import tech.telbebex.livechat.app.app.AppData

@Keep
data class User(
    @SerializedName("userId") var id: String = "",
    var nickname: String = "",
    var avatar: String = "",
    var gender: Int = 1,
    var city: String = ""
) :
    UserProfile {

    init {
        // Runs once after the constructor fields are set, so a reserved id overrides whatever
        // nickname was passed; for id "2" this picks names[1].
        nickname = createNickname(id, nickname)
    }

    override fun userId() = id
    override fun avatar() = avatar
    override fun gender() = gender

    var isBlack: Boolean = false
    var isMeBlack: Boolean = false
    var isFriend: Boolean = false
    var isShowWechat: Boolean = false
    var isWechatLooked: Boolean = false        // 是否已查看过微信
    var wechatId: String? = null

    var svip: Int = 0
    var vip: Int = 0

    var point: Int = 0
    var paper: Int = 0
    var buyCoin: Int = 0

    var isAllowLiverWithdraw: Boolean = false // 是否允许岗主提现 默认false
    var isLiver: Boolean = false
    var profitCoin = 0.0
    var isOurSociaty: Boolean = false

    var voicePrice: Int = 0
    var videoPrice: Int = 0

    var receiveVideo = true
    var receiveVoice = true
    var receiveChat = true

    var birthday: Date = Date()
    var createdAt: Date = Date()
    var topics: List<String> = ArrayList()
    val signature: String = ""
    val video: String = ""
    var photos: List<String> = ArrayList()
    var mobile = ""
    var vipExpiredAt: Date? = null
    var limitExpiredAt: Date? = null
        private set
    var isCallNeedVip: Boolean = false
    var lastOnlineTime: Date? = null
    val serviceDetail = ""
    var province = ""

    /**
     * Video shows only when serviceStr gives "在线" and video is accepted, while voice needs video
     * off and voice on, so the two never both show.
     */
    val showVideoChat get() = "在线" == serviceStr && receiveVideo
    val showVoiceChat get() = "在线" == serviceStr && !receiveVideo && receiveVoice
    val showChat get() = xorLiver
    val hideService get() = serviceStr.isBlank()
    val funDisabled: Boolean
        get() = limitExpiredAt?.after(Date()) ?: false
    val showFollow get() = !isFriend && xorLiver
    val showBuyVip get() = !isVip() && isCallNeedVip
    val ageString get() = "" + age
    val idString get() = "ID：" + id
    val buyCoinStr: String get() = buyCoin.toString()
    val profitCoinStr get() = AppData.formatMoney(profitCoin)
    val ageStr: String get() = (age.toString() + "岁")
    val voicePriceStr get() = AppData.formatPrice(voicePrice)
    val videoPriceStr get() = AppData.formatPrice(videoPrice)
    val showVoice get() = xorLiver
    val showVideo get() = xorLiver
    val showGift get() = xorLiver
    /**
     * True for every non-liver, and for a liver only when isOurSociaty is set.
     */
    val showSociatyApply get() = !isLiver || isLiver && isOurSociaty
    val disableWithdraw: Boolean
        get() = isLiver && !isOurSociaty && !isAllowLiverWithdraw
    val showWatch: Boolean
        get() {
            // Throws if no current user is set; watching is offered only to a non-liver viewing a
            // liver.
            val me = AppData.currentUser!!
            return !me.isLiver && isLiver
        }
    val topicStr get() = if (topics.isEmpty()) "TA暂时没有聊天话题" else topics.joinToString("、")

    val serviceStr: String
        get() {
            // serviceDetail must be exactly four characters with '1' first, and a '2' in the
            // second or third place means busy: "1020" gives "忙碌", "1000" gives "在线", and "0200"
            // or "10" gives "".
            if (serviceDetail.isBlank())
                return ""
            val chars = serviceDetail.toCharArray()
            if (chars.size != 4)
                return ""
            return if (chars[0] == '1') {
                if (chars[1] == '2' || chars[2] == '2')
                    "忙碌"
                else
                    "在线"
            } else
                ""
        }

    val serviceIcon: Drawable
        get() {
            // Follows the same rules as serviceStr: the busy case gives ic_service_ming, the
            // online case ic_service_an, and every other case ic_service_off.
            if (serviceDetail.isBlank())
                return UiUtils.getDrawable(R.drawable.ic_service_off)
            val chars = serviceDetail.toCharArray()
            if (chars.size != 4)
                return UiUtils.getDrawable(R.drawable.ic_service_off)
            return if (chars[0] == '1') {
                if (chars[1] == '2' || chars[2] == '2')
                    UiUtils.getDrawable(R.drawable.ic_service_ming)
                else
                    UiUtils.getDrawable(R.drawable.ic_service_an)
            } else
                UiUtils.getDrawable(R.drawable.ic_service_off)
        }

    val isSystemUser get() = isSystemUser(id)
    val isBillUser get() = isBillUser(id)
    val isCustomerService get() = isCustomerService(id)
    val xorLiver: Boolean
        get() {
            // True only for another user whose liver flag differs from the current user's: a
            // non-liver viewing a liver gets true, two livers get false, and the current user's
            // own profile always gets false.
            return id != AppData.currentUser!!.id && isLiver xor AppData.currentUser!!.isLiver
        }
    val idStr: String
        get() {
            val appConfig = AppData.appConfig!!
            return "${appConfig.appName}号码：$id"
        }

    fun vipInUse(): Boolean {
        // Counts only a plain VIP that is not SVIP and whose expiry is after now; a null expiry
        // gives false.
        return vip != 0 && !isSvip() && vipExpiredAt?.after(Date()) ?: false
    }

    /**
     * Throws when vipExpiredAt is null, so callers need a VIP check first.
     */
    fun vipTime() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(vipExpiredAt!!)
    fun isSvip() = svip != 0
    fun isVip() = vip != 0
    val isFemale get() = gender == GENDER_FEMALE
    val isMale get() = gender == GENDER_MALE
    val isReservedUser get() = isReservedUser(id)

    val age: Int
        get() {
            // Counts whole years from birthday to today and subtracts one if this year's birthday
            // hasn't come yet; a birthday after now returns 20. Example: born month 6 day 15, and
            // today is 24 years later on month 6 day 14, so the result is 24 - 1 = 23.
            val cal = Calendar.getInstance()
            if (birthday == null)
                return 20
            if (cal.time.before(birthday))
                return 20;
            val yearNow = cal[Calendar.YEAR]
            val monthNow = cal[Calendar.MONTH]
            val dayOfMonthNow = cal[Calendar.DATE]
            // Reuses the same Calendar, so the current year, month and day must be read before
            // this line overwrites them.
            cal.time = birthday
            val yearBirth = cal[Calendar.YEAR]
            val monthBirth = cal[Calendar.MONTH]
            val dayOfMonthBirth = cal[Calendar.DATE]
            var age = yearNow - yearBirth
            if (monthNow <= monthBirth) { // 如果生日未过，则减一
                if (monthNow == monthBirth)
                    if (dayOfMonthNow < dayOfMonthBirth) { // 如果生日月一样但生日未过，减一
                        age--
                    } else {       // 如果生日已过
                    }
                else                     // 如果生日月未过，减一
                    age--
            }
            return age
        }
    val genderIcon: String
        get() = UiUtils.getResources().getString(if (gender == User.GENDER_FEMALE) R.string.iconfont_female else R.string.iconfont_male)

    companion object {
        const val GENDER_UNKNOWN = 0
        const val GENDER_FEMALE = 1
        const val GENDER_MALE = 2

        @JvmStatic
        fun isReservedUser(userId: String?) =
            userId == "1" || userId == "2" || userId == "3"

        @JvmStatic
        fun isSystemUser(userId: String?) = userId == "3"

        @JvmStatic
        fun isBillUser(userId: String?) = userId == "2"

        @JvmStatic
        fun isCustomerService(userId: String?) = userId == "1"

        // Maps a reserved id to the label at index id - 1, so "1" gives names[0]; other ids keep
        // the nickname they came with.
        fun createNickname(id: String, nickname: String): String {
            val names = arrayOf("在线客服", "到账通知", "系统通知")
            return if (isReservedUser(id))
                names[id.toInt() - 1]
            else
                nickname
        }

        @JvmStatic
        fun containsNumber(s: String): Boolean {
            val chars = s.toCharArray()
            for (c in chars)
                if (c in '0'..'9')
                    return true
            return false
        }

        const val SVIP_NO = 0
        const val SVIP_SUPER = 1
        const val VIP_NO = 0
        const val VIP_SUPER = 1
    }

    /**
     * Gives a Double, because the Int buyCoin is added to the Double profitCoin.
     */
    val totalCoin get() = buyCoin + profitCoin

    override fun toString(): String {
        return "User{" +
                "id=" + id +
                ", nickname='" + nickname + '\''.toString() +
                ", buyCoin=" + buyCoin +
                ", profitCoin=" + profitCoin +
                ", gender=" + gender +
                ", vip=" + vip +
                ", city='" + city + '\''.toString() +
                ", paper=" + paper +
                ", point=" + point +
                ", birthday=" + birthday +
                '}'
    }

    /**
     * Users that differ only in VIP, coins or flags still count as equal; hashCode mixes the same
     * five fields so that equal users hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is User) return false

        return (id == other.id
                && nickname == other.nickname
                && avatar == other.avatar
                && gender == other.gender
                && city == other.city)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + nickname.hashCode()
        result = 31 * result + avatar.hashCode()
        result = 31 * result + gender
        result = 31 * result + city.hashCode()
        return result
    }

    // 判断是否有纸巾（有纸巾不用判断价格）
    fun hasEnoughPaper(): Boolean {
        // Any paper or being a liver is enough; otherwise buyCoin must cover the VIP or normal
        // paper price, and reading it throws if appConfig is unset.
        if (paper > 0 || isLiver)
            return true
        var vipPaperPrice = if (isVip()) AppData.appConfig!!.vipPaperPrice else AppData.appConfig!!.paperPrice
        return vipPaperPrice <= buyCoin
    }

}
