/*
 * Bundles seven required string fields, from app ID to signature, into one deposit response.
 */
package tech.telbebex.livechat.app.api.money

data class DepositWXResp(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timestamp: String,
    val packageValue: String,
    val sign: String
)
