/*
 * Holds one WeChat SDK handle, registered with the configured app id, and uses it to open mini
 * programs. The handle is built on first access to the object. A broadcast receiver then registers
 * the id again whenever the refresh action arrives.
 */
package tech.telbebex.livechat.app.api

import timber.log.Timber

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import app.application.App

import tech.telbebex.livechat.app.app.AppData

object WeChat {
    /**
     * Runs once, on first access. The !! makes it throw if the app config is not loaded by then,
     * while the receiver reads the id without that check.
     */
    val api:IWXAPI = run {
        val api = WXAPIFactory.createWXAPI(App.context, null)
        api.registerApp(AppData.appConfig!!.wechatAppId)
        ApiLogger.info("注册微信 appId:${AppData.appConfig?.wechatAppId}")
        App.context.registerReceiver(object :BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                api.registerApp(AppData.appConfig?.wechatAppId)
                ApiLogger.info("注册微信 appId:${AppData.appConfig?.wechatAppId}")
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        api
    }

    /**
     * 跳转到微信小程序
     * @param ghAppId 原始appId
     * @param path 内部链接
     */
    fun launchMiniProgram(ghAppId:String, path:String):Boolean {
        try {
            val req = WXLaunchMiniProgram.Req()
            req.userName = ghAppId
            req.path = path
            req.miniprogramType = 0
            return api.sendReq(req)
        } catch (e:Exception) {
            Timber.e(e, "跳转小程序失败 ghAppId:%s path:%s", ghAppId, path)
            return false
        }
    }
}
