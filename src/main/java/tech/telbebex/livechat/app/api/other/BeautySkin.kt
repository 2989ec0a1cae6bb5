package tech.telbebex.livechat.app.api.other

/**
 * 美肤参数, 顺序与 BeautyUtils.fromModel 的实参一致
 */
data class BeautySkin(
    val blurLevel: Float = 0f,
    val colorLevel: Float = 0f,
    val redLevel: Float = 0f,
    val eyeBright: Float = 0f,
    val toothWhiten: Float = 0f,
    val microPouch: Float = 0f,
    val microNasolabialFolds: Float = 0f
)
