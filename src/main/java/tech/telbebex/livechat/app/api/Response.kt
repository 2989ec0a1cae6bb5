/*
 * Wraps an API result in a status code, an optional message and a payload, plus a separate
 * protocol number. The companion factories build the common cases, and callers check the outcome
 * through isSuccess or isNetErr.
 */
package tech.telbebex.livechat.app.api

import app.reflect.FieldAnnotation

open class Response<T> (
    var code:Int = 0,
    var message:String? = null,
    var data:T? = null,
) {

    @FieldAnnotation
    var protocol:Int = 0
    /**
     * True only for CODE_ERR_API (-2), not for the generic error or exception codes.
     */
    val isNetErr:Boolean
        get() {
            return code == CODE_ERR_API
        }
    val isSuccess:Boolean
        get() {
            return code == CODE_OK
        }

    companion object {
        const val CODE_OK = 0
        const val CODE_ERR = -1
        const val CODE_UN_SIGNUP = 5
        const val CODE_ERR_API = -2
        const val CODE_ERR_EXCEPTION = -3
        /**
         * Leaves code at its default 0, so the result counts as a success.
         */
        @JvmStatic
        fun <T> data(data:T?):Response<T> {
            val resp = Response<T>()
            resp.data = data
            return resp
        }

        @JvmStatic
        @JvmOverloads
        fun<T> error(code:Int = CODE_ERR, msg:String = ""):Response<T> {
            val resp = Response<T>()
            resp.code = code
            resp.message = msg
            return resp
        }

        @JvmStatic
        @JvmOverloads
        fun <T> protocol(protocol:Int, data:T? = null):Response<T> {
            val resp = Response<T>()
            resp.protocol = protocol
            resp.data = data
            return resp
        }
    }

    override fun toString(): String {
        return "Response(code=$code, message=$message, data=$data, protocol=$protocol)"
    }
}
