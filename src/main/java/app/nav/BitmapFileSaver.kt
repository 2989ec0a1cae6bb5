/*
 * Writes a bitmap into the app cache as a JPEG at quality 90, then passes that file through Luban
 * and returns the first file Luban gives back, or null on any failure. The uncompressed JPEG is
 * deleted whenever Luban returns nothing or returns a different file.
 */
package app.nav

import timber.log.Timber

import android.graphics.Bitmap
import app.application.App
import java.io.File
import java.io.FileOutputStream
import top.zibin.luban.Luban

object BitmapFileSaver {
    fun saveBitmapToCache(bitmap: Bitmap): File? {
        // The name comes from the current millisecond, so an existing file with the same name is
        // removed before writing.
        val saveFile = File(App.context.cacheDir, System.currentTimeMillis().toString() + ".jpg")
        if (saveFile.exists()) {
            saveFile.delete()
        }
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(saveFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)
            // The stream is flushed and closed before Luban runs so that it reads a complete JPEG
            // from disk.
            os.flush()
            os.close()
            val uris = Luban.with(App.context).load(saveFile).get()
            return if (uris.isEmpty()) {
                saveFile.delete()
                return null
            } else {
                val u = uris[0]
                // a compressed copy was written elsewhere, so the original is no longer needed
                if (u.absolutePath != saveFile.absolutePath) {
                    saveFile.delete()
                }
                uris[0]
            }
        } catch (e: Exception) {
            // Any exception from writing or from Luban ends in a null result; the cache file may
            // remain.
            Timber.e(e)
            os?.close()
            return null
        }
    }
}
