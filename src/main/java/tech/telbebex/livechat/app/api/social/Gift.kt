/*
 * Describes a gift by id, type code, name, image and svga URLs and price, plus a mutable selection
 * flag.
 */
package tech.telbebex.livechat.app.api.social

data class Gift(
    var id: Long = 0,
    var type: Int = 0,
    var name: String = "",
    var imageUrl: String = "",
    var svgaUrl: String = "",
    var price: Int = 0
) {
    companion object {
        const val TYPE_DEFAULT = 0x01
        const val TYPE_WATCH = 0x02
    }

    /**
     * Declared in the class body rather than the constructor, so equals, hashCode, copy and
     * toString all ignore it.
     */
    var selected = false
}
