/*
 * Models a call between two users, with its ids, state and type codes and timestamps. It works out
 * who the other party is, a display nickname and the duration, mostly from the caller-supplied
 * current user id.
 */
package tech.telbebex.livechat.app.api.call

import android.util.Base64

import app.nav.formatSeconds

import java.util.Date

import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

data class Call (
    var id:Long = 0,
    var channel: String = "",
    var senderId:String = "",
    var receiverId:String = "",
    var price:Int = 0,
    var type:Int = TYPE_VIDEO,
    var token:String = "",
    var appId:String = "",
) {
    companion object {
        const val STATE_WAIT = 1
        const val STATE_WORK = 2
        const val STATE_END = 3
        const val STATE_CANCEL = 4
        const val STATE_REJECT = 5
        const val TYPE_VIDEO = 1
        const val TYPE_VOICE = 2

        const val RTC_QINIU = 0
        const val RTC_AGORA = 1
        /**
         * Gives the not-connected label when price is 1 or seconds is at most 0, so price 0 with
         * 75 seconds gives formatSeconds(75).
         */
        fun timeStr(price:Int, seconds:Int):String {
            return if (price==1 || seconds<=0) {
                "未接通"
            } else {
                formatSeconds(seconds.toLong())
            }
        }
    }

    var sender: User? = null
    var receiver:User? = null
    var earnCoin:Double = 0.0
    var spendCoin:Int = 0
    var connectedAt:Date? = null
    var endAt: Date? = null
    var createdAt:Date = Date()
    var cover:String = ""
    var liverId:String = ""
    var rtc:Int = RTC_QINIU
    var verifyInterval:Long = 60
    var beautify:Int = 0
    var canceled:Boolean = false
    /**
     * Compares ids only, so it works before sender and receiver are filled in.
     */
    fun callUserId(me:String):String {
        return if (senderId == me) {
            receiverId
        } else {
            senderId
        }
    }

    /**
     * An svip user gets the svip suffix even if also vip; a user with neither gets the bare
     * nickname.
     */
    fun callUserNick(me: String):String {
        return if (getCallUser(me).isSvip()) {
            "${getCallUser(me).nickname}svip"
        } else {
            if(getCallUser(me).vipInUse())
                "${getCallUser(me).nickname}vip"
            else
                getCallUser(me).nickname
        }
    }

    /**
     * Throws unless both sender and receiver are set.
     */
    fun getCallUser(me:String):User {
        return if ((sender!!.id == me)) {
            receiver!!
        } else {
            sender!!
        }
    }

    val fua:String =""
    /**
     * Empty when fua is shorter than ten characters or fails to decode; otherwise the
     * Base64-decoded text after the first ten characters.
     */
    val fub:ByteArray
        get() {
            if (fua.isEmpty() || fua.length < 10) {
                return byteArrayOf()
            }
            return try {
                Base64.decode(fua.substring(10), Base64.DEFAULT)
            } catch (th:Throwable) {
                byteArrayOf()
            }
        }
    val received:Boolean
        get() {
            // Throws if no user is logged in.
            return (senderId != AppData.currentUser!!.id)
        }

    /**
     * Whole seconds from connectedAt to endAt, or 0 if either is null; for example 10:00:00 to
     * 10:01:30 is 90000 ms, giving 90.
     */
    fun timeInSeconds():Int {
        return endAt?.let { end->
            connectedAt?.let {begin->
                ((end.time - begin.time) / 1000).toInt()
            }
        } ?: 0
    }

    override fun toString(): String {
        return "Call(id=$id, channel=$channel, senderId=$senderId, receiverId=$receiverId, price=$price, type=$type, token=$token, appId=$appId)"
    }
}
