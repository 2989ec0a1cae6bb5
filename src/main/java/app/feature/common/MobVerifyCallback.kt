/*
 * First stage of one-tap verification. When SecVerify reports this stage complete, it starts
 * SecVerify.verify with a VerifyResultHandler. On failure, it sends an error Response holding the
 * exception text to the page bridge.
 */
package app.feature.common

import com.mob.secverify.ResultCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.exception.VerifyException
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.MobVerify

class MobVerifyCallback(private val mobVerify: MobVerify) : ResultCallback<Void> {
  override fun initCallback(callback: ResultCallback.Callback<Void>) {
    callback.onComplete(object : ResultCallback.CompleteCallback<Void> {
      override fun handle(result: Void?) {
        SecVerify.verify(VerifyResultHandler(mobVerify))
      }
    })
    callback.onFailure(object : ResultCallback.ErrorCallback {
      override fun handle(e: VerifyException?) {
        mobVerify.qtJs.onMobResult(Response.error(msg = e.toString()))
      }
    })
  }
}
