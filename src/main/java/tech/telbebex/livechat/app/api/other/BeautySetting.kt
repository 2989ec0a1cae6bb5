/*
 * Groups skin and shape settings with a filter name and level.
 */
package tech.telbebex.livechat.app.api.other

data class BeautySetting @JvmOverloads constructor(
    val skin: BeautySkin,
    val shape: BeautyShape,
    val filterName: String = "origin",
    val filterLevel: Float = 0f
)
