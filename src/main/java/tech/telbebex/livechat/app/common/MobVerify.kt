package tech.telbebex.livechat.app.common

import app.welcome.JsBridge2

/**
 * Mob 一键验证的结果交给页面的 qtJs
 */
class MobVerify(val qtJs: JsBridge2)
