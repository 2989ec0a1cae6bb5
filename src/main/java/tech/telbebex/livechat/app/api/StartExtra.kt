/*
 * Carries a start type and a JSON string, together with the intent-extra keys they travel under.
 */
package tech.telbebex.livechat.app.api

data class StartExtra(val type: Int = TYPE_CALL, val json: String = "") {
    companion object {
        const val EXTRA_TYPE = "start_type"
        const val EXTRA_JSON = "start_json"
        const val TYPE_CALL = 1
    }

    override fun toString(): String {
        return "type:${type}, json:${json}"
    }
}
