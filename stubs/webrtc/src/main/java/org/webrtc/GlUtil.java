// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class GlUtil {
    private static final AtomicInteger textures = new AtomicInteger();

    // Hands out texture names; no GL context exists here.
    public static int generateTexture(int target) { return textures.incrementAndGet(); }
}
