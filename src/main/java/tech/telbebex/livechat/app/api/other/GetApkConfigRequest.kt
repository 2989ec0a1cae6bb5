/*
 * Request body for getApkConfig, holding the app package name and an optional inviting user id.
 */
package tech.telbebex.livechat.app.api.other

data class GetApkConfigRequest(val packageName: String, val inviteUid: String?)
