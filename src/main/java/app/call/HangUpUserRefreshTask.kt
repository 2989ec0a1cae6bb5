/*
 * Fetches the current user from the user API; on success it replaces AppData.currentUser, and on
 * failure the previous value stays.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData

class HangUpUserRefreshTask {

    suspend operator fun invoke() {
        val res =
            ApiProvider.userApi.get(GetRequest())
        if (res.isSuccess) {
            AppData.currentUser = res.data
        }
    }
}
