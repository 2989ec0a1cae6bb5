// Stand-in for the FloatingView library's view (not served on Maven Central): a frame that reports clicks.
package com.imuxuan.floatingview;

import android.content.Context;
import android.widget.FrameLayout;

public class FloatingMagnetView extends FrameLayout {

    private MagnetViewListener listener;

    public FloatingMagnetView(Context context) {
        super(context);
        // This view only takes clicks, unlike the library's view, which can also be dragged and
        // snaps to an edge.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }

    public void setMagnetViewListener(MagnetViewListener listener) {
        this.listener = listener;
    }
}
