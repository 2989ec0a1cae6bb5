/*
 * Extends Response with paging fields, built through two factories. The data factory fills data,
 * hasNext and recordCount. The error factory fills code and message and leaves the paging fields
 * at false and zero.
 */
package tech.telbebex.livechat.app.api

class PageResponse<T> : Response<T>() {
    var hasNext: Boolean = false
    var recordCount: Long = 0

    companion object {
        @JvmStatic
        fun <T> data(data: T?, hasNext: Boolean = false, recordCount: Long = 0): PageResponse<T> {
            return PageResponse<T>().apply {
                this.data = data
                this.hasNext = hasNext
                this.recordCount = recordCount
            }
        }

        @JvmStatic
        @JvmOverloads
        fun <T> error(code: Int = -1, message: String = ""): PageResponse<T> {
            return PageResponse<T>().apply {
                this.code = code
                this.message = message
            }
        }
    }

    /**
     * Prints only hasNext and leaves out data, code and message.
     */
    override fun toString(): String {
        return "PageResponse{" +
                "hasNext=" + hasNext +
                '}'
    }
}
