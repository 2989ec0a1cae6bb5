/*
 * Receives WeChat's callbacks for sign-in, sharing and mini-program launch. onCreate and
 * onNewIntent hand the intent to WeChat.api, which calls onReq or onResp, and both of those finish
 * the page. onResp turns each response into an in-app broadcast or an EventBus event.
 */
package tech.telbebex.livechat.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.pay.PayNotificationEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber

/**
 * 微信回调页: 登录的 code 广播 AppData.WeChatSignIn (extra AppData.WeChatCode, 取消或拒绝时没有),
 * 分享结果广播 AppData.WeChatShare (extra "cancel"), 小程序支付返回时发 PayNotificationEvent
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent that WeChat does not recognise closes the page at once, because no callback
        // follows.
        if (!WeChat.api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the new callback when this instance is reused.
        setIntent(intent)
        WeChat.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        Timber.d("微信回调 type:%s errCode:%s errStr:%s", resp.type, resp.errCode, resp.errStr)
        when (resp) {
            is SendAuth.Resp -> sendBroadcast(Intent(AppData.WeChatSignIn).setPackage(packageName).apply {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) putExtra(AppData.WeChatCode, resp.code)
            })
            is SendMessageToWX.Resp -> sendBroadcast(
                Intent(AppData.WeChatShare).setPackage(packageName)
                    .putExtra("cancel", resp.errCode != BaseResp.ErrCode.ERR_OK)
            )
            is WXLaunchMiniProgram.Resp -> EventBus.getDefault().post(PayNotificationEvent())
        }
        finish()
    }
}
