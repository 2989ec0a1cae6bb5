// Stand-in for the FloatingView library's layout view (not served on Maven Central): shows the given layout.
package com.imuxuan.floatingview;

import android.content.Context;
import android.view.LayoutInflater;

public class EnFloatingView extends FloatingMagnetView {

    public EnFloatingView(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this);
    }
}
