package tech.telbebex.livechat.app.api.other

/**
 * 秒验配置, enable 为 true 时走 Mob 一键登录
 */
data class MobConfig(
    val enable: Boolean = false
)
