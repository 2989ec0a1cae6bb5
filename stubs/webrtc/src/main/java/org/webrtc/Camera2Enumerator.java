// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class Camera2Enumerator {
    /**
     * Always false here; WebRTC asks the device.
     */
    public static boolean isSupported(android.content.Context context) { return false; }
}
