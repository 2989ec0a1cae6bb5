package tech.telbebex.livechat.app.api.other

/**
 * 日志上报: level 0-3, 客户端 User-Agent, 内容
 */
data class Log(val level: Int, val userAgent: String, val content: String)
