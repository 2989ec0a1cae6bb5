// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** A TextureView that takes frames and draws nothing. */
public class TextureViewRenderer extends TextureView implements VideoSink {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;

    public TextureViewRenderer(Context context) { super(context); }

    public TextureViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * No EGL setup, and rendererEvents are never called, unlike WebRTC.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { }

    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { }

    @Override
    public void onFrame(VideoFrame frame) { }
}
