/*
 * Sends a share request through the WeChat API. TYPE_WX_SESSION posts to a chat session, and any
 * other type posts to the timeline.
 */
package app.social

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.js.ShareRequest

class ShareWxTask(private val helper: WeChatShareHelper, private val shareRequest: ShareRequest) {

    fun send() {
        if (shareRequest.type == ShareRequest.TYPE_WX_SESSION) {
            WeChat.api.sendReq(helper.createRequest(SendMessageToWX.Req.WXSceneSession, shareRequest))
        } else {
            WeChat.api.sendReq(helper.createRequest(SendMessageToWX.Req.WXSceneTimeline, shareRequest))
        }
    }
}
