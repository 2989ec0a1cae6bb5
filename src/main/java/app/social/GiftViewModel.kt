/*
 * sendGift runs under launchWithLoading and posts protocol 2 after every completed call, whether
 * it succeeded or failed. The payload carries the server's code and message, with the original
 * SendGiftRequest as its data, so the screen can tell which gift and count the result concerns.
 */
package app.social

import app.base.BaseViewModel
import app.gift.GiftParams
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest

/**
 * 礼物: 结果经 resultEvent 交给界面, protocol 1 礼物列表, protocol 2 送礼结果 (data 是带着这次请求的 Response)
 */
class GiftViewModel : BaseViewModel() {

    fun sendGift(params: GiftParams, gift: Gift, count: Int) {
        launchWithLoading {
            val request = SendGiftRequest(params.type, params.bizId, params.userId, gift, count)
            val response = ApiProvider.socialApi.sendGift(request)
            resultEvent.postValue(Response.protocol(2, Response(response.code, response.message, request)))
        }
    }
}
