/*
 * Represents a conversation partner in the chat list, built from JSON fields or from a User and
 * exposed through UserProfile. Besides profile data it carries list state: last message time and
 * text, unread count and relationship flags. compareTo orders the list with reserved users first,
 * then newest conversations, then by nickname.
 */
package tech.telbebex.livechat.app.api.chat

import app.chat.event.parse
import app.nav.JsonUtils
import app.user.UserProfile
import com.google.gson.annotations.SerializedName
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import java.util.Date

data class ChatUser(
    @SerializedName("user_id") var id: String = "",
    var avatar: String = "",
    var nickname: String = "",
    var gender: Int = 0,
    var age: Int = 0
) : Comparable<ChatUser>, UserProfile {

    override fun avatar(): String {
        return avatar
    }

    override fun gender(): Int {
        return gender
    }

    override fun userId(): String {
        return id
    }

    /**
     * Runs for each constructor, replacing nickname with User.createNickname(id, nickname).
     */
    init {
        nickname = User.createNickname(id, nickname)
    }

    constructor(id: String) : this(id, nickname = "")

    /**
     * The flags are set after init has run; lastMessage and the unread count keep their defaults.
     */
    constructor(user: User) : this(user.id, user.avatar, user.nickname, user.gender, user.age) {
        this.isFriend = user.isFriend
        this.isBlack = user.isBlack
        this.isMeBlack = user.isMeBlack
        this.isLiver = user.isLiver
    }

    var lastMessageTime: Date? = null
    var unreadCount = 0L
    var lastMessage = ""
    var isFriend = false
    var isBlack = false
    var isMeBlack = false
    var isLiver = false

    fun getAgeStr(): String {
        return "${age}岁"
    }

    // True when exactly one of this user and the current user is a liver, and this is not the current user
    fun getXorLiver(): Boolean {
        return isLiver xor (AppData.currentUser!!.isLiver) && id != AppData.currentUser!!.id
    }

    /**
     * Decodes lastMessage as JSON into an InMessage and replaces it with the summary text from
     * parse.
     */
    fun parseLastMessage() {
        if (lastMessage.isNullOrBlank()) {
            return
        }
        lastMessage = parse(
            JsonUtils.fromJsonString(lastMessage, InMessage::class.java)
        ).getLastMessgae()
    }

    /**
     * Reserved ids come first and compare numerically among themselves; otherwise newer
     * lastMessageTime comes first (10:00 against 9:00 gives -1), a user with a time precedes one
     * without, and nickname decides only when both lack a time.
     */
    override fun compareTo(other: ChatUser): Int {
        var weight = -1
        if (User.isReservedUser(id)) {
            if (User.isReservedUser(other.id)) {
                weight = id.toInt().compareTo(other.id.toInt())
            }
            return weight
        }
        if (User.isReservedUser(other.id)) {
            return 1
        }
        if (this.lastMessageTime != null) {
            if (other.lastMessageTime != null) {
                weight = -this.lastMessageTime!!.compareTo(other.lastMessageTime!!)
            }
        } else if (other.lastMessageTime != null) {
            weight = 1
        } else {
            weight = this.nickname.compareTo(other.nickname)
        }
        return weight
    }
}
