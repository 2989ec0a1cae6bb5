// Stand-in for the EGL helper library the SDK uses (not served): hands out the WebRTC stand-in's EglBase.
package media.egl;

import org.webrtc.EglBase;

public class EglFactory {
    public static EglBase create() {
        return EglBase.create();
    }
}
