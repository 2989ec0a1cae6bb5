package tech.telbebex.livechat.app.common

import app.welcome.JsBridge2
import com.tencent.tauth.Tencent

/**
 * QQ 分享: 分享接口和接收结果的 qtJs
 */
class ShareQQ(val qtJs: JsBridge2, val shareApi: Tencent?)
