/*
 * Carries only the user id passed to UserApi.getBase.
 */
package tech.telbebex.livechat.app.api.user

data class GetBaseRequest(val userId: String)
