/*
 * Pairs a deposit URL with a browser flag that is false by default.
 */
package tech.telbebex.livechat.app.api.money

data class DepositUrl(val browser: Boolean = false, val url: String)
