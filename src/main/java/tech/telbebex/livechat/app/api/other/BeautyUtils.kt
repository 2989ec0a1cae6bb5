/*
 * Converts beauty settings between three places: the shared state of BeautyParameterModel keyed by
 * seek-bar resource ids, a BeautySetting value holding a BeautySkin, a BeautyShape, a filter name
 * and a filter level, and an OnFUControlListener renderer. fromModel takes a snapshot of the model
 * as a BeautySetting, toModel writes a setting back into the model, and toRender pushes a setting
 * into a renderer. All three methods pair the same setting fields with the same ids or renderer
 * calls, so a field added to BeautySkin or BeautyShape needs a matching line in each of them.
 * BeautyParameterModel is static, so these calls read and write the same values that every other
 * user of it sees.
 */
package tech.telbebex.livechat.app.api.other

import com.faceunity.OnFUControlListener
import com.faceunity.fulivedemo.entity.BeautyParameterModel
import com.faceunity.fulivedemo.entity.FilterEnum
import tech.telbebex.livechat.app.R

object BeautyUtils {

    /**
     * Builds the setting from whatever the model holds right now, such as values written earlier
     * by toModel or by the seek bars; it does not reach the renderer.
     */
    fun fromModel(): BeautySetting {
        val skin = BeautySkin(
            BeautyParameterModel.getValue(R.id.heavyBlurSeekBar),
            BeautyParameterModel.getValue(R.id.colorLevelSeekBar),
            BeautyParameterModel.getValue(R.id.redLevelSeekBar),
            BeautyParameterModel.getValue(R.id.eyeBrightSeekBar),
            BeautyParameterModel.getValue(R.id.toothWhitenSeekBar),
            BeautyParameterModel.getValue(R.id.removePouchSeekBar),
            BeautyParameterModel.getValue(R.id.removeNasolabialFoldsSeekBar),
        )
        val shape = BeautyShape(
            BeautyParameterModel.getValue(R.id.cheekThinningSeekBar),
            BeautyParameterModel.getValue(R.id.cheekVSeekBar),
            BeautyParameterModel.getValue(R.id.cheekNarrowSeekBar),
            BeautyParameterModel.getValue(R.id.cheekSmallSeekBar),
            BeautyParameterModel.getValue(R.id.eyeEnlargeSeekBar),
            BeautyParameterModel.getValue(R.id.intensityChinSeekBar),
            BeautyParameterModel.getValue(R.id.intensityForeheadSeekBar),
            BeautyParameterModel.getValue(R.id.intensityNoseSeekBar),
            BeautyParameterModel.getValue(R.id.intensityMouthSeekBar),
            BeautyParameterModel.getValue(R.id.CanthusIntensitySeekBar),
            BeautyParameterModel.getValue(R.id.EyeSpaceIntensitySeekBar),
            BeautyParameterModel.getValue(R.id.EyeRotateIntensitySeekBar),
            BeautyParameterModel.getValue(R.id.LongNoseIntensitySeekBar),
            BeautyParameterModel.getValue(R.id.PhiltrumIntensityIntensitySeekBar),
            BeautyParameterModel.getValue(R.id.SmileIntensitySeekBar)
        )
        // The level is looked up under "FilterLevel_" plus the current filter's name. If that key
        // has no entry, the level falls back to 0f, so a filter that was never adjusted is
        // reported at level 0.
        return BeautySetting(
            skin,
            shape,
            BeautyParameterModel.sFilter.name,
            BeautyParameterModel.sFilterLevel["FilterLevel_" + BeautyParameterModel.sFilter.name]
                ?: 0f
        )
    }

    /**
     * Writes only into the shared model. The renderer changes only after a separate toRender call.
     */
    fun toModel(s: BeautySetting) {
        BeautyParameterModel.setValue(R.id.heavyBlurSeekBar, s.skin.blurLevel)
        BeautyParameterModel.setValue(R.id.colorLevelSeekBar, s.skin.colorLevel)
        BeautyParameterModel.setValue(R.id.redLevelSeekBar, s.skin.redLevel)
        BeautyParameterModel.setValue(R.id.eyeBrightSeekBar, s.skin.eyeBright)
        BeautyParameterModel.setValue(R.id.toothWhitenSeekBar, s.skin.toothWhiten)
        BeautyParameterModel.setValue(R.id.removePouchSeekBar, s.skin.microPouch)
        BeautyParameterModel.setValue(
            R.id.removeNasolabialFoldsSeekBar,
            s.skin.microNasolabialFolds
        )

        BeautyParameterModel.setValue(R.id.cheekThinningSeekBar, s.shape.cheekThinning)
        BeautyParameterModel.setValue(R.id.cheekVSeekBar, s.shape.cheekV)
        BeautyParameterModel.setValue(R.id.cheekNarrowSeekBar, s.shape.cheekNarrow)
        BeautyParameterModel.setValue(R.id.cheekSmallSeekBar, s.shape.cheekSmall)
        BeautyParameterModel.setValue(R.id.eyeEnlargeSeekBar, s.shape.eyeEnlarging)

        BeautyParameterModel.setValue(R.id.intensityChinSeekBar, s.shape.intensityChin)
        BeautyParameterModel.setValue(R.id.intensityForeheadSeekBar, s.shape.intensityForehead)
        BeautyParameterModel.setValue(R.id.intensityNoseSeekBar, s.shape.intensityNose)
        BeautyParameterModel.setValue(R.id.intensityMouthSeekBar, s.shape.intensityMouth)

        BeautyParameterModel.setValue(R.id.CanthusIntensitySeekBar, s.shape.microCanthus)
        BeautyParameterModel.setValue(R.id.EyeSpaceIntensitySeekBar, s.shape.microEyeSpace)
        BeautyParameterModel.setValue(R.id.EyeRotateIntensitySeekBar, s.shape.microEyeRotate)
        BeautyParameterModel.setValue(R.id.LongNoseIntensitySeekBar, s.shape.microLongNose)
        BeautyParameterModel.setValue(R.id.PhiltrumIntensityIntensitySeekBar, s.shape.microPhiltrum)
        BeautyParameterModel.setValue(R.id.SmileIntensitySeekBar, s.shape.microSmile)

        // Every filter that getFiltersByFilterType returns has its level reset to 0 before the
        // matching one may be set. As a result, levels from an earlier setting do not linger. If
        // s.filterName matches none of these filters, all their levels end at 0 while sFilter
        // keeps its previous value.
        for (filter in FilterEnum.getFiltersByFilterType()) {
            BeautyParameterModel.sFilterLevel["FilterLevel_" + filter.name] = 0.0f
            // The reset above runs first in the same pass, so the level stored for the matched
            // filter is the one that survives.
            if (filter.name == s.filterName) {
                BeautyParameterModel.sFilter = filter
                // The origin filter is still selected, but its level stays at the 0 written just
                // above.
                if (s.filterName != FilterEnum.origin.name) {
                    BeautyParameterModel.sFilterLevel["FilterLevel_" + s.filterName] = s.filterLevel
                }
            }
        }
    }

    /**
     * Drives the renderer straight from the setting and leaves BeautyParameterModel untouched.
     */
    fun toRender(s: BeautySetting, render: OnFUControlListener) {
        render.onBlurLevelSelected(s.skin.blurLevel)
        render.onColorLevelSelected(s.skin.colorLevel)
        render.onRedLevelSelected(s.skin.redLevel)
        render.onEyeBrightSelected(s.skin.eyeBright)
        render.onToothWhitenSelected(s.skin.toothWhiten)
        render.setRemovePouchStrength(s.skin.microPouch)
        render.setRemoveNasolabialFoldsStrength(s.skin.microNasolabialFolds)
        render.onCheekThinningSelected(s.shape.cheekThinning)
        render.onCheekVSelected(s.shape.cheekV)
        render.onCheekNarrowSelected(s.shape.cheekNarrow)
        render.onCheekSmallSelected(s.shape.cheekSmall)
        render.onEyeEnlargeSelected(s.shape.eyeEnlarging)
        render.onIntensityChinSelected(s.shape.intensityChin)
        render.onIntensityForeheadSelected(s.shape.intensityForehead)
        render.onIntensityNoseSelected(s.shape.intensityNose)
        render.onIntensityMouthSelected(s.shape.intensityMouth)
        render.setCanthusIntensity(s.shape.microCanthus)
        render.setEyeSpaceIntensity(s.shape.microEyeSpace)
        render.setEyeRotateIntensity(s.shape.microEyeRotate)
        render.setLongNoseIntensity(s.shape.microLongNose)
        render.setPhiltrumIntensity(
            s.shape.microPhiltrum
        )
        render.setSmileIntensity(s.shape.microSmile)
        // A null or blank filter name skips both filter calls, so the renderer keeps whatever
        // filter and level it already had.
        if (!s.filterName.isNullOrBlank()) {
            render.onFilterNameSelected(s.filterName)
            render.onFilterLevelSelected(s.filterLevel)
        }

        // Beautification is switched on only after every value has been sent.
        render.setBeautificationOn(true)
    }
}
