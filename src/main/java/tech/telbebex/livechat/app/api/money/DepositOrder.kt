/*
 * Carries one deposit order: its trade number, numeric channel, pay type and partner codes, and a
 * JSON payload whose shape the class does not fix.
 */
package tech.telbebex.livechat.app.api.money

import com.google.gson.JsonElement

data class DepositOrder(
    val tradeNo: String,
    val channelType: Int,
    val payType: Int,
    val partner: Int,
    val data: JsonElement
) {

    companion object {
        /**
         * Pay type codes from 1 to 3 carry the Zfb prefix, and codes from 11 to 15 carry the Wx
         * prefix.
         */
        const val PayTypeZfbH5 = 1
        const val PayTypeZfbQrcode = 2
        const val PayTypeZfbApp = 3
        const val PayTypeWxH5 = 11
        const val PayTypeWxQrcode = 12
        const val PayTypeWxApp = 13
        const val PayTypeWxMiniProgram = 14
        const val PayTypeWxMp = 15

        const val PartnerZyf = 1
    }

}
