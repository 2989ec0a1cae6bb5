/*
 * Runnable that reads the pending share request from the activity's JS bridge and sends it by
 * type. QQ and QZone go through ShareQqCoroutine with a QqShareListener. WeChat session and
 * timeline go through ShareWxTask after the WeChat share receiver is registered. Sending runs on
 * Dispatchers.IO in GlobalScope, so it is not bound to the activity's lifecycle.
 */
package app.feature.common

import app.social.ShareQqCoroutine
import app.social.ShareWxTask
import app.social.WeChatShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.js.ShareRequest

class ShareTask(private val activity: WebViewActivity) : Runnable {

    override fun run() {
        // Both jsBridge and its shareRequest must be set before run, or the !! throws.
        val shareRequest = activity.jsBridge!!.shareRequest!!

        when(shareRequest.type){
            ShareRequest.TYPE_QQ, ShareRequest.TYPE_QZONE -> {
                // Nothing is sent when shareQQ or its shareApi is null, and any other request type
                // does nothing at all.
                activity.shareQQ?.shareApi?.also {
                    GlobalScope.launch(Dispatchers.IO) { ShareQqCoroutine(it, shareRequest).send(activity, QqShareListener(activity.shareQQ!!)) }
                }
            }
            ShareRequest.TYPE_WX_SESSION -> {
                activity.shareWx?.also {
                    // The receiver is registered before the send is launched.
                    it.registerShareReceiver()
                    val helper = WeChatShareHelper()
                    GlobalScope.launch(Dispatchers.IO) { ShareWxTask(helper, shareRequest).send() }
                }
            }
            ShareRequest.TYPE_WX_TIMELINE -> {
                activity.shareWx?.also {
                    it.registerShareReceiver()
                    val helper = WeChatShareHelper()
                    GlobalScope.launch(Dispatchers.IO) { ShareWxTask(helper, shareRequest).send() }
                }
            }
        }

    }

}
