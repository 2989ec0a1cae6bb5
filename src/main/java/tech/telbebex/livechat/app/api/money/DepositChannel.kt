/*
 * Holds one deposit channel as a type code, an id and a name, each with a default.
 */
package tech.telbebex.livechat.app.api.money

data class DepositChannel(
    val type: Int = TYPE_KEFU,
    val id: Long = 0,
    val name: String = ""
) {
    companion object {
        const val TYPE_ALIPAY = 1
        const val TYPE_WEIXIN = 2
        /**
         * The type used when none is given.
         */
        const val TYPE_KEFU = 3
    }

}
