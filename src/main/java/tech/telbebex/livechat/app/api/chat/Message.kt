/*
 * Wraps a BaseMessage with a typed body and adds helpers for chat lists. One finds the other party
 * of a conversation, one builds a one-line preview from protocol and sender, and one orders
 * messages by creation time with id or seq as tie-breaker. The preview casts body by protocol, so
 * body's type must match the protocol set on the message.
 */
package tech.telbebex.livechat.app.api.chat

import app.reflect.FieldAnnotation
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.user.User
import java.util.Locale
import kotlin.math.sign

/**
 * 消息数据结构
 * @property body  消息内容
 */
open class Message<T>(baseMessage: BaseMessage): BaseMessage(baseMessage),
  Comparable<Message<Any>?> {
  var body: T? = null
  var chatUser: ChatUser? = null

  @FieldAnnotation
  var currentUser: User? = null

  @FieldAnnotation
  var createdAtStr: String? = null

  constructor(protocol: Int, body: T): this(BaseMessage(protocol = protocol)) {
    this.body = body
  }

  /**
   * Returns the other party of the conversation. Given the receiver's id it yields senderId, and
   * any other id yields receiverId; for sender A and receiver B, userId B gives A.
   */
  fun getChatUserId(userId: String): String {
    return if (userId == this.receiverId) {
      this.senderId
    } else {
      this.receiverId
    }
  }

  /**
   * 最近一条消息
   */
  fun getLastMessgae(): String {
    // Protocol 1 with an ordinary sender expects a String body, 6 a CallRecordMessage and 7 a
    // GiftRecordMessage. Any other body type makes the cast throw.
    return when (protocol) {
      // chat text
      1 -> {
        when (senderId) {
          "3" -> "[系统消息]"
          "2" -> "[到账通知]"
          else -> body as String
        }
      }
      // moment
      5 -> {
        "[发布了新的动态]"
      }
      // call record
      6 -> {
        if ((body as CallRecordMessage).type == Call.TYPE_VIDEO) "[视频通话]" else "[语音通话]"
      }
      // gift record
      7 -> {
        String.format(Locale.CHINA, "礼物[%s]", (body as GiftRecordMessage).name)
      }
      else -> {
        String.format(Locale.CHINA, "未知消息类型[%d]", protocol)
      }
    }
  }

  /**
   * Returns 1 when this is created later and -1 when earlier; otherwise compares by seq if either id is 0, else by id.
   */
  override fun compareTo(other: Message<Any>?): Int {
    if (this.createdAt.after(other?.createdAt)) {
      return 1
    }
    if (this.createdAt.before(other?.createdAt)) {
      return -1
    }
    // On equal createdAt, seq decides when either id is 0; seq 5 against 9 gives -4, which sign
    // turns into -1.
    val subK = if ((this.id == 0L) || (other?.id == 0L)) {
      this.seq - other!!.seq
    } else {
      this.id - other!!.id
    }
    return subK.sign
  }

  override fun toString(): String {
    return "Message{body=$body, chatUser=$chatUser, currentUser=$currentUser, createdAtStr='$createdAtStr'}"
  }

}
