package app.user

/**
 * 用户信息已更新 (协议 506)
 */
class UserUpdateEvent
