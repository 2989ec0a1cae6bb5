// Stand-in for the SVGA player's drawable (SVGAPlayer is not served on Maven Central): it draws nothing.
package com.opensource.svgaplayer;

import android.graphics.drawable.ColorDrawable;

public class SVGADrawable extends ColorDrawable {
    public SVGADrawable(SVGAVideoEntity videoItem, SVGADynamicEntity dynamicItem) {
        super(0);
    }
}
