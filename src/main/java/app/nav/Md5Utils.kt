/*
 * Computes a file's MD5 digest as lowercase hex by streaming it in 1024-byte chunks. It returns
 * null for a path that is not a regular file and an empty string if reading or hashing fails.
 */
package app.nav

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import timber.log.Timber

/**
 * MD5工具类
 */
object Md5Utils {
    fun computeMd5(file: File): String? {
        if (!file.isFile) {
            return null
        }
        var inputStream: FileInputStream? = null
        try {
            val buffer = ByteArray(1024)
            val md5 = MessageDigest.getInstance("MD5")
            inputStream = FileInputStream(file)
            var length: Int
            while (true) {
                // read returns -1 at end of file, and each chunk feeds only the bytes actually
                // read.
                length = inputStream.read(buffer, 0, 1024)
                if (length == -1) {
                    break
                }
                md5.update(buffer, 0, length)
            }
            inputStream.close()
            val bytes = md5.digest()
            if (bytes.isNotEmpty()) {
                val sb = StringBuilder("")
                bytes.forEach {
                    // Byte 0x0f gives f, which is padded to 0f, so the 16-byte digest becomes 32
                    // characters.
                    val hex = Integer.toHexString(0xff and it.toInt())
                    if (hex.length < 2) {
                        sb.append(0)
                    }
                    sb.append(hex)
                }
                return sb.toString()
            }
        } catch (e: Exception) {
            // Errors are logged and fall through to the empty-string return, which differs from
            // the null given for non-files.
            Timber.e(e)
        } finally {
            inputStream?.close()
        }
        return ""
    }
}
