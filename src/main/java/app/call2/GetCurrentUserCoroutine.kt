/*
 * Reloads the current user from the user API and, on a successful response, caches it in AppData.
 */
package app.call2

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

suspend fun CallViewModel.getCurrentUserCoroutine() {
    val res =
        ApiProvider.userApi.get(GetRequest())

    if (res.isSuccess) {
        AppData.currentUser = res.data as User
        // The balance comes from the user's buyCoin; a failed request leaves both balance and
        // AppData unchanged.
        balance = AppData.currentUser!!.buyCoin
        updateBalanceText()
        updateBalanceText()
    }
}
