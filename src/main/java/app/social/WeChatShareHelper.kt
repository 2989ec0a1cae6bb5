/*
 * Builds WeChat web-page share requests from a ShareRequest, with a thumbnail that Glide loads
 * from a URL made absolute by fillImage.
 */
package app.social

import app.application.App
import app.feature.common.QqListenerBase
import com.bumptech.glide.Glide
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.tauth.Tencent
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.js.ShareRequest
import timber.log.Timber

class WeChatShareHelper(
        private val tencent: Tencent? = null,
        private val qqListener: QqListenerBase? = null
) {

    fun createRequest(scene: Int, request: ShareRequest): BaseReq {
        val msg = WXWebpageObject(request.url)
        val wxMsg = WXMediaMessage(msg)
        wxMsg.title = request.title
        wxMsg.description = request.description
        // Int.MIN_VALUE for both sizes is Glide's SIZE_ORIGINAL, so the bitmap is requested at its
        // full size.
        val target = Glide.with(App.context).asBitmap().load(fillImage(request.image)).submit(Int.MIN_VALUE, Int.MIN_VALUE)
        // Blocks until the thumbnail has been loaded; one that fails to load (an empty image) is left out.
        try {
            wxMsg.setThumbImage(target.get())
        } catch (e: Exception) {
            Timber.e(e)
        }
        val req = SendMessageToWX.Req()
        // The current time in milliseconds is used as the transaction id, so two requests in the
        // same millisecond share an id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = wxMsg
        req.scene = scene
        return req
    }

    /**
     * Returns http, https and file URLs unchanged and returns empty input as empty. Any other path
     * loses one leading slash and gets the configured CDN base in front: "/a.png" becomes cdn +
     * "a.png". That case needs appConfig, and a null config throws.
     */
    private fun fillImage(img: String): String {
        var url = img
        if (url.isNullOrEmpty()) {
            url = ""
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            if (url.startsWith("/")) url = url.substring(1)
            val appConfig = AppData.appConfig
            url = appConfig!!.cdn + url
        }
        return url
    }
}
