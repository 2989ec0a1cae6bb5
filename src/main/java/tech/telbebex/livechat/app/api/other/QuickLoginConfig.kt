package tech.telbebex.livechat.app.api.other

/**
 * 一键登录配置
 */
data class QuickLoginConfig(val enable: Boolean = false, val businessId: String = "")
