/*
 * Final stage of one-tap verification. Each SecVerify outcome becomes one onMobResult call on the
 * page bridge: success, failure and cancel each send their own Response.
 */
package app.feature.common

import com.mob.secverify.ResultCallback
import com.mob.secverify.VerifyResultCallback
import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.exception.VerifyException
import timber.log.Timber
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.MobVerify
import tech.telbebex.livechat.app.js.MobResult

class VerifyResultHandler(private val mobVerify: MobVerify) : VerifyResultCallback {
  override fun initCallback(callback: VerifyResultCallback.VerifyCallCallback) {
    callback.onComplete(object : ResultCallback.CompleteCallback<VerifyResult> {
      override fun handle(result: VerifyResult) {
        Timber.d("秒验成功 operator:${result.operator}")
        // On success, token, opToken and operator are sent together in one MobResult data
        // Response.
        mobVerify.qtJs.onMobResult(Response.data(MobResult(token = result.token, opToken = result.opToken, operator = result.operator)))
      }
    })
    callback.onFailure(object : ResultCallback.ErrorCallback {
      override fun handle(e: VerifyException?) {
        // If no exception is given, e.toString() yields the text "null".
        mobVerify.qtJs.onMobResult(Response.error(msg = e.toString()))
      }
    })
    callback.onCancel(object : VerifyResultCallback.CancelCallback {
      override fun handle() {
        // A cancel is told apart from a failure by passing -2 instead of a message.
        mobVerify.qtJs.onMobResult(Response.error(-2))
      }
    })
  }
}
