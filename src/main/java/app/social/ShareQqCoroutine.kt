/*
 * Builds one share bundle from the ShareRequest's title, description, URL and image, and hands it
 * to the Tencent SDK along with the caller's listener.
 */
package app.social

import android.app.Activity
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import tech.telbebex.livechat.app.js.ShareRequest

/**
 * QQ 分享: type 1 分享给好友, 2 分享到 QQ 空间; 结果交给 listener
 */
class ShareQqCoroutine(private val tencent: Tencent, private val shareRequest: ShareRequest) {

    fun send(activity: Activity, listener: IUiListener) {
        val params = Bundle().apply {
            putString("title", shareRequest.title)
            putString("summary", shareRequest.description)
            putString("targetUrl", shareRequest.url)
            putString("imageUrl", shareRequest.image)
        }
        // Only TYPE_QZONE goes to shareToQzone; every other type, including unknown values, goes
        // to shareToQQ.
        if (shareRequest.type == ShareRequest.TYPE_QZONE) {
            tencent.shareToQzone(activity, params, listener)
        } else {
            tencent.shareToQQ(activity, params, listener)
        }
    }
}
