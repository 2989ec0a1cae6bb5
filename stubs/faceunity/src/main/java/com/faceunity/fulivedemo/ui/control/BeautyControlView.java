// Stand-in for FaceUnity (not served on Maven Central): the beauty control panel, a seek bar for each beauty value and a choice of filter; a user's change goes to BeautyParameterModel.
package com.faceunity.fulivedemo.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.faceunity.fulivedemo.entity.BeautyParameterModel;
import com.faceunity.fulivedemo.entity.FilterEnum;

import tech.telbebex.livechat.app.R;

public class BeautyControlView extends LinearLayout {
    private static final int[] SEEK_BAR_IDS = {
            R.id.heavyBlurSeekBar, R.id.colorLevelSeekBar, R.id.redLevelSeekBar, R.id.eyeBrightSeekBar,
            R.id.toothWhitenSeekBar, R.id.removePouchSeekBar, R.id.removeNasolabialFoldsSeekBar,
            R.id.cheekThinningSeekBar, R.id.cheekVSeekBar, R.id.cheekNarrowSeekBar, R.id.cheekSmallSeekBar,
            R.id.eyeEnlargeSeekBar, R.id.intensityChinSeekBar, R.id.intensityForeheadSeekBar,
            R.id.intensityNoseSeekBar, R.id.intensityMouthSeekBar, R.id.CanthusIntensitySeekBar,
            R.id.EyeSpaceIntensitySeekBar, R.id.EyeRotateIntensitySeekBar, R.id.LongNoseIntensitySeekBar,
            R.id.PhiltrumIntensityIntensitySeekBar, R.id.SmileIntensitySeekBar,
    };

    public BeautyControlView(Context context) {
        this(context, null);
    }

    public BeautyControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int id : SEEK_BAR_IDS) {
            SeekBar seekBar = new SeekBar(context);
            seekBar.setId(id);
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        BeautyParameterModel.setValue(bar.getId(), progress / 100f);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            addView(seekBar);
        }
        RadioGroup filters = new RadioGroup(context);
        for (FilterEnum filter : FilterEnum.getFiltersByFilterType()) {
            RadioButton button = new RadioButton(context);
            button.setText(filter.name());
            button.setOnClickListener(v -> BeautyParameterModel.sFilter = filter);
            filters.addView(button);
        }
        addView(filters);
    }

    /** Shows the model's current values. */
    public void onResume() {
        for (int id : SEEK_BAR_IDS) {
            ((SeekBar) findViewById(id)).setProgress(Math.round(BeautyParameterModel.getValue(id) * 100));
        }
    }

    /** Folds the panel's bottom part away; the stand-in has no bottom part. */
    public void hideBottomLayoutAnimator() {
    }
}
