/*
 * Holds a 1-based page cursor whose offset and count follow page.
 */
package tech.telbebex.livechat.app.api

data class PageRequest<T>(
    var page: Long = 1,
    var pageSize: Int = 20,
    var data: T? = null
) {
    val count: Long
        get() {
            return page.times(pageSize)
        }

    /**
     * For page 3 and size 20, offset is 40 and count is 60.
     */
    val offset: Long
        get() {
            return page.minus(1).times(pageSize)
        }

    fun nextPage() {
        this.page += 1
    }
}
