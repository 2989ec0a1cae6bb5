/*
 * Receives WeChat pay callbacks. A pay response posts a PayNotificationEvent to EventBus, and any
 * response closes the page.
 */
package tech.telbebex.livechat.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.pay.PayNotificationEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus
import tech.telbebex.livechat.app.api.WeChat
import timber.log.Timber

/**
 * 微信支付回调页: 支付结果发 PayNotificationEvent, 发起支付的页面据此刷新余额
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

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
        setIntent(intent)
        WeChat.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        Timber.d("微信支付回调 errCode:%s errStr:%s", resp.errCode, resp.errStr)
        // The event carries no result and is posted for any errCode, so a listener learns only
        // that a payment flow ended.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(PayNotificationEvent())
        }
        finish()
    }
}
