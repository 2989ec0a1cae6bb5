/*
 * Holds QR code content and a size that defaults to 500 by 500.
 */
package tech.telbebex.livechat.app.js

data class CreateQrCodeRequest(
    val content: String = "",
    val width: Int = 500,
    val height: Int = 500
)
