/*
 * Decorates another UserApi: calls pass straight through, except get, which may flag its user as a
 * liver.
 */
package tech.telbebex.livechat.app.api.user

import tech.telbebex.livechat.app.api.Response

class MockUserApi(
    private val userApi: UserApi
) : UserApi {
    override suspend fun get(request: GetRequest): Response<User> {
        // apply edits the delegate's response in place and returns that same object, so a user
        // with id 111009 comes back with isLiver set.
        return userApi.get(request).apply {
            // Users with a numeric id below 111010 are marked as livers
            if (this.isSuccess && data!!.id.toLong() < 111010L) {
                data!!.isLiver = true
            }
        }
    }

    override suspend fun getBase(request: GetBaseRequest): Response<User> {
        return userApi.getBase(request)
    }
}
