// Stand-in for the SVGA player's callback (SVGAPlayer is not served on Maven Central).
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();

    void onRepeat();

    void onStep(int frame, double percentage);
}
