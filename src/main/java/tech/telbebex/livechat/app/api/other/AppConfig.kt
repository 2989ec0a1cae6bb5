/*
 * Holds the app's configuration as one data class with a default for every field, so a partial
 * configuration still builds. Prices, links, topics and third-party keys are read directly from
 * its fields. The fub getter derives bytes from fua on each access, and createTencent builds a QQ
 * SDK instance.
 */
package tech.telbebex.livechat.app.api.other

import android.util.Base64
import app.application.App
import com.tencent.tauth.Tencent
import tech.telbebex.livechat.app.app.AppData

data class AppConfig(
    /** 项目名称 */
    var appName: String = "",
    val moneyName: String = "",
    /** 首页地址 */
    var homeUrl: String = "",
    /** 常见问题 */
    val faqUrl: String = "",
    /** 服务协议 */
    var agreementUrl: String = "",
    /** 隐私协议 */
    var privacyUrl: String = "",
    /** 邀请规则 */
    val inviteRuleUrl: String = "",
    val cdn: String = "",
    /** 声网 app id */
    var agoraAppId: String = "",
    /** QQ app_id */
    var qqAppId: String = "",
    /** 微信 app_id */
    var wechatAppId: String = "",
    /** 微信 app_secret */
    var wechatSecret: String = "",
    val wechatPrice: Int = 52000,
    val paperPrice: Int = 10,
    val vipPaperPrice: Int = 0,
    /** 视频价格 */
    val videoPrices: List<Int> = ArrayList(),
    /** 语音价格 */
    val voicePrices: List<Int> = ArrayList(),
    /** 话题 */
    val topics: List<String> = ArrayList(),
    val characters: List<String> = ArrayList(),
    /** 客服微信号 */
    val keFuWeChats: List<String> = ArrayList(),
    val bucket: String = "",
    var mobConfig: MobConfig? = null,
    val mobAppKey: String = "",
    val mobAppSecret: String = "",
    /** 是否可升级 */
    var upgrade: Boolean = false,
    /** 摄像机模型 */
    val cameralModels: String = "",
    val tips: Tips? = Tips(),
    /** 美颜设置, 0-无美颜功能；1-使用基础的效果；2-使用商业版的效果 */
    val beautySettingStatus: Int = BeautySettingPro,
    var fua: String = "",
    val quickLogin: QuickLoginConfig? = null
) {
    /**
     * Values for beautySettingStatus; a config that omits that field gets the Pro level, 2.
     */
    companion object {
        const val BeautySettingNone = 0
        const val BeautySettingBasic = 1
        const val BeautySettingPro = 2
    }

    /** fua 去掉前 10 个字符后按 Base64 解码，失败时返回空数组 */
    val fub: ByteArray
        get() {
            // Under 10 characters there is nothing to decode; at exactly 10, substring(10) is
            // empty and decodes to an empty array.
            if (fua.isEmpty() || fua.length < 10) return ByteArray(0)
            return try {
                // Decoding runs again on every read of fub, since nothing is cached.
                Base64.decode(fua.substring(10), Base64.DEFAULT)
            } catch (e: Throwable) {
                ByteArray(0)
            }
        }

    fun createTencent(): Tencent {
        // Reads the QQ app id from AppData.appConfig, which must be non-null here or the !!
        // throws; a blank id falls back to the fixed literal.
        return Tencent.createInstance(AppData.appConfig!!.qqAppId.ifBlank { "222222" }, App.context)
    }
}
