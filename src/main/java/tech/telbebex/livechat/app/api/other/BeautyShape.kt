package tech.telbebex.livechat.app.api.other

/**
 * 美型参数, 顺序与 BeautyUtils.fromModel 的实参一致
 */
data class BeautyShape(
    val cheekThinning: Float = 0f,
    val cheekV: Float = 0f,
    val cheekNarrow: Float = 0f,
    val cheekSmall: Float = 0f,
    val eyeEnlarging: Float = 0f,
    val intensityChin: Float = 0f,
    val intensityForehead: Float = 0f,
    val intensityNose: Float = 0f,
    val intensityMouth: Float = 0f,
    val microCanthus: Float = 0f,
    val microEyeSpace: Float = 0f,
    val microEyeRotate: Float = 0f,
    val microLongNose: Float = 0f,
    val microPhiltrum: Float = 0f,
    val microSmile: Float = 0f
)
