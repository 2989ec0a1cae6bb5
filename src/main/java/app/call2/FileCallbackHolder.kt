package app.call2

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import app.application.App
import java.io.File
import java.io.FileOutputStream

/**
 * 持有文件回调，enabled 标记是否启用
 */
class FileCallbackHolder(val callback: (File) -> Unit) {

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var enabled: Boolean = false

    /**
     * While enabled, the next NV21 preview frame is saved as a JPEG and handed to the callback;
     * EnableFaceUnityRunnable enables it again at each check interval.
     */
    fun processFrame(data: ByteArray, width: Int, height: Int) {
        if (!enabled) {
            return
        }
        enabled = false
        val file = File(App.context.cacheDir, "frame_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use {
            YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 80, it)
        }
        callback(file)
    }
}
