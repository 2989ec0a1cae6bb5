/*
 * Reloads the current user and, on success, stores it in AppData and copies its buyCoin into the
 * view model's balance before refreshing the balance text.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData

class RefreshCurrentUserTask(private val viewModel: CallViewModel) {

    suspend operator fun invoke() {
        val res =
            ApiProvider.userApi.get(GetRequest())
        if (res.isSuccess) {
            AppData.currentUser = res.data
            viewModel.balance = AppData.currentUser!!.buyCoin
            viewModel.refreshBalanceText()
            viewModel.refreshBalanceText()
        }
    }
}
