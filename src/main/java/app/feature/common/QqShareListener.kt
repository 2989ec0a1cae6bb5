/*
 * Reports the outcome of a QQ share back to the page bridge.
 */
package app.feature.common

import com.tencent.tauth.UiError
import app.nav.UiUtils
import timber.log.Timber
import tech.telbebex.livechat.app.common.ShareQQ

class QqShareListener(private val shareQq: ShareQQ) : QqListenerBase() {
  override fun onComplete(response: Any?) {
    //结束分享
    Timber.d("QQ空间分享回调 $response")
    // Results are reported only while a share request is pending.
    if (shareQq.qtJs.shareRequest == null) {
      return
    }
    // Completion passes false and cancel passes true to onShareResult.
    shareQq.qtJs.onShareResult(false)
  }

  override fun onError(error: UiError?) {
    // An error only shows a toast; onShareResult is not called.
    UiUtils.showToast("QQ分享失败")
  }

  override fun onCancel() {
    Timber.d("取消了分享")
    if (shareQq.qtJs.shareRequest == null) {
      return
    }
    shareQq.qtJs.onShareResult(true)
  }
}
