package tech.telbebex.livechat.app.api.other

import com.faceunity.fulivedemo.entity.BeautyParameterModel
import org.junit.Assert.assertEquals
import org.junit.Test

class BeautyUtilsTest {
    /**
     * Every value differs, so a field put back into the wrong place shows in the comparison.
     */
    private val skin = BeautySkin(0.01f, 0.02f, 0.03f, 0.04f, 0.05f, 0.06f, 0.07f)
    private val shape = BeautyShape(
        0.11f, 0.12f, 0.13f, 0.14f, 0.15f, 0.16f, 0.17f, 0.18f,
        0.19f, 0.20f, 0.21f, 0.22f, 0.23f, 0.24f, 0.25f
    )

    @Test
    fun eachValueComesBackFromItsSeekBarAndOnlyAKnownFilterIsChosen() {
        // The unfiltered look keeps no level.
        BeautyUtils.toModel(BeautySetting(skin, shape, "origin", 0.6f))
        assertEquals(BeautySetting(skin, shape, "origin", 0f), BeautyUtils.fromModel())

        // An unknown filter leaves the chosen one as it was, with every level zeroed.
        BeautyParameterModel.sFilterLevel["FilterLevel_origin"] = 0.4f
        BeautyUtils.toModel(BeautySetting(skin, shape, "unknown", 0.8f))
        assertEquals(BeautySetting(skin, shape, "origin", 0f), BeautyUtils.fromModel())
    }
}
