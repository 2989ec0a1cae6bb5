// Stand-in for Agora's sample FaceUnity preprocessor (not served on Maven Central): frames pass unchanged; no picture is taken, as no frame arrives here.
package io.agora.framework;

import android.content.Context;

public class PreprocessorFaceUnity {
    public PreprocessorFaceUnity(Context context) {
    }

    /** Asks for a picture of the next frame. */
    public void takePicture() {
    }
}
