/*
 * A suspend lambda that queries the gift list once and posts the outcome. On success, resultEvent
 * gets protocol 1 with the data. On failure, responseLiveData gets an error with the code and
 * message, or an empty message when there is none.
 */
package app.social

import kotlin.coroutines.Continuation
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response

/**
 * 查询礼物列表, 成功时以 protocol 1 交给界面; 作为 launchWithLoading 的任务运行
 */
class GiftQueryCoroutine(
    private val viewModel: GiftViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend () -> Unit {
    override suspend fun invoke() {
        val response = ApiProvider.socialApi.queryGift()
        if (response.isSuccess) {
            viewModel.resultEvent.postValue(Response.protocol(1, response.data))
        } else {
            viewModel.responseLiveData.postValue(Response.error(response.code, response.message ?: ""))
        }
    }
}
