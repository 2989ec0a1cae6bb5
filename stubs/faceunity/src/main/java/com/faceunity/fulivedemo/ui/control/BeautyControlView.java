// Stand-in for FaceUnity (not served on Maven Central): the beauty control panel, an empty view here.
package com.faceunity.fulivedemo.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BeautyControlView extends FrameLayout {
    public BeautyControlView(Context context) {
        super(context);
    }

    public BeautyControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the model's current values; the empty panel has none to show. */
    public void onResume() {
    }

    /** Folds the panel's bottom part away; the empty panel has none. */
    public void hideBottomLayoutAnimator() {
    }
}
