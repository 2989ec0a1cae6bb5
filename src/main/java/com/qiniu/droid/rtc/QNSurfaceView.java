/*
 * A WebRTC SurfaceViewRenderer under the SDK's own type, so apps can pass it as a render window;
 * it adds no behaviour.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class QNSurfaceView extends SurfaceViewRenderer {
    public QNSurfaceView(Context context) {
        super(context);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
