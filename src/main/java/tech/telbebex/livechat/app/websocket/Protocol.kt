/*
 * Classifies protocol numbers: 100–107 are calls; 1 and 5–7 are chat.
 */
package tech.telbebex.livechat.app.websocket

/**
 * 消息协议号分类: 100-107 通话, 1/5/6/7 聊天
 */
object Protocol {
    fun isCall(protocol: Int): Boolean = protocol in 100..107

    fun isChat(protocol: Int): Boolean = protocol == 1 || protocol in 5..7
}
