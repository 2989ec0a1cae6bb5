/*
 * A WebRTC TextureViewRenderer under the SDK's own type, built from a context with optional layout
 * attributes; it adds no behaviour.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.TextureViewRenderer;

public class QNTextureView extends TextureViewRenderer {
    public QNTextureView(Context context) {
        super(context);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
