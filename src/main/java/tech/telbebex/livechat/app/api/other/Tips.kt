package tech.telbebex.livechat.app.api.other

/**
 * 服务端下发的提示文案 (应用内没有读取的字段)
 */
class Tips
