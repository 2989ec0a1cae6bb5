/*
 * Refreshes AppData.currentUser from the user API without touching any view model; a failed
 * request keeps the previous user.
 */
package app.call2

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

suspend fun hangUpUserSyncCoroutine() {
    val res =
        ApiProvider.userApi.get(GetRequest())

    if (res.isSuccess) {
        AppData.currentUser = res.data as User
    }
}
