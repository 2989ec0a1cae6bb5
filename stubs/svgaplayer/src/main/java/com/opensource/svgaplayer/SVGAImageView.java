// Stand-in for the SVGA player's view (SVGAPlayer is not served on Maven Central): it plays nothing and reports each run as finished.
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    private int loops;
    private SVGACallback callback;

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    /** Nothing is drawn: a run of a finite number of loops ends at once. */
    public void startAnimation() {
        if (loops > 0 && callback != null) {
            // Unlike SVGAPlayer, onStep and onRepeat never come.
            post(callback::onFinished);
        }
    }
}
