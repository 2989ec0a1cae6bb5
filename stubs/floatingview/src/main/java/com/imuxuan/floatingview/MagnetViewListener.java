// Stand-in for the FloatingView library's click listener (not served on Maven Central).
package com.imuxuan.floatingview;

public interface MagnetViewListener {
    void onClick(FloatingMagnetView view);
}
