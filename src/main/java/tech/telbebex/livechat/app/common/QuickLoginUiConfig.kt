/*
 * Gives the one-click login page the default UnifyUiConfig, with no builder options set.
 */
package tech.telbebex.livechat.app.common

import android.content.Context
import com.netease.nis.quicklogin.helper.UnifyUiConfig

/**
 * 一键登录授权页的界面配置 (默认样式)
 */
object QuickLoginUiConfig {
    @JvmStatic
    fun getUiConfig(context: Context): UnifyUiConfig = UnifyUiConfig.Builder().build()
}
