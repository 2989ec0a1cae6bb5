/*
 * Pairs a user id with an integer money amount, defaulting to a blank id and zero.
 */
package tech.telbebex.livechat.app.api.call

data class MoneyUpdate(var userId: String = "", var money: Int = 0)
