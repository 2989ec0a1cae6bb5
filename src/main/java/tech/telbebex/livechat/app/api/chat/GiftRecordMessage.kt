/*
 * Describes a gift entry in chat: name, image and SVGA animation URLs, unit price and count.
 */
package tech.telbebex.livechat.app.api.chat

public class GiftRecordMessage() {
    public var name: String = ""
    public var imageUrl: String = ""
    public var svgaUrl: String = ""
    public var price: Int = 0
    public var count: Int = 0

    constructor(name: String, imageUrl: String, svgaUrl: String, price: Int, count: Int) : this() {
        this.name = name
        this.imageUrl = imageUrl
        this.svgaUrl = svgaUrl
        this.price = price
        this.count = count
    }

    /**
     * Formats the count for display with an X prefix, so a count of 3 gives "X3".
     */
    fun getCounStr(): String {
        return "X${count}"
    }
}
