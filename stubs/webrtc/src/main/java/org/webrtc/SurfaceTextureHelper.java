// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final Handler handler;

    private SurfaceTextureHelper(Handler handler) { this.handler = handler; }

    /**
     * No SurfaceTexture or EGL context is made, unlike WebRTC.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(new Handler(thread.getLooper()));
    }

    public Handler getHandler() { return handler; }

    public void dispose() { handler.getLooper().quitSafely(); }
}
