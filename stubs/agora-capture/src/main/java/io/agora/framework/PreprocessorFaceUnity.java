// Stand-in for Agora's sample FaceUnity preprocessor (not served on Maven Central): camera frames pass unchanged; a picture asked for is the next frame, saved as a JPEG in the cache dir and handed to the picture callback.
package io.agora.framework;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import timber.log.Timber;

public class PreprocessorFaceUnity {
    private final File dir;
    private volatile boolean pictureAsked;
    private volatile Function1<File, Unit> pictureCallback;

    public PreprocessorFaceUnity(Context context) {
        dir = context.getCacheDir();
    }

    public void setPictureCallback(Function1<File, Unit> callback) {
        pictureCallback = callback;
    }

    /** Asks for a picture of the next frame. */
    public void takePicture() {
        pictureAsked = true;
    }

    /** A camera frame (NV21). */
    public void onFrame(byte[] data, int width, int height) {
        if (!pictureAsked) {
            return;
        }
        pictureAsked = false;
        File file = new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 80, out);
        } catch (IOException e) {
            Timber.e(e, "takePicture");
            return;
        }
        Function1<File, Unit> callback = pictureCallback;
        if (callback != null) {
            callback.invoke(file);
        }
    }
}
