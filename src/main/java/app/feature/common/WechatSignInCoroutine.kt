/*
 * Signs in with WeChat. It exchanges an authorization code for an access token, then fetches the
 * user info and posts the result to the view model.
 */
package app.feature.common

import timber.log.Timber
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.app.AppData

suspend fun wechatSignIn(viewModel: SignInWxViewModel, code: String): Response<*> {
  // AppData.appConfig must be set, since it supplies the WeChat app id and secret.
  val r = ApiProvider.wechatApi.GetAccessToken(AppData.appConfig!!.wechatAppId, AppData.appConfig!!.wechatSecret, code)
  if (r.accessToken.isNullOrEmpty()) {
    Timber.e("获取微信 access token 失败, code:%s r:%s", code, r)
    return Response.error<Any>(msg = "微信登录失败")
  }

  Timber.i("获取微信 access token 成功, openid:%s", r.openid)
  val userInfo = ApiProvider.wechatApi.GetUserInfo(r.accessToken, r.openid)
  // A user with no unionid is rejected, and the view model is also told through responseLiveData.
  if (userInfo.unionid.isNullOrEmpty()) {
    Timber.e("微信用户信息失败 userInfo:%s", userInfo)
    viewModel.responseLiveData.postValue(Response.error(-1, "暂不支持微信登录"))
    return Response.error<Any>(msg = "微信登录失败")
  }
  // postValue is used because this suspend function may run off the main thread. The empty
  // Response returned marks success.
  viewModel.resultEvent.postValue(Response.protocol(1, userInfo))
  return Response<Any>()
}
