/*
 * File and settings helpers: clearing and sizing a directory tree, opening this app's system
 * details screen, and starting an activity without letting failures propagate.
 */
package app.welcome

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException

object FileUtils {
    /**
     * 删除目录dir下的所有文件
     *
     * @param dir
     */
    fun deleteRecursively(dir: File?) {
        if (dir != null) {
            if (!dir.isDirectory) return
            // listFiles returns null on an I/O error, and then nothing is deleted.
            val children = dir.listFiles() ?: return
            for (child in children) {
                if (child.isDirectory) {
                    deleteRecursively(child)
                } else {
                    // Only files are deleted; dir and its subdirectories stay in place, emptied.
                    child.delete()
                }
            }
        }
    }

    /**
     * 获取指定目录文件的大小
     */
    fun directorySize(dir: File?): Long {
        if (dir != null) {
            var size: Long = 0
            try {
                val children = dir.listFiles() ?: return size
                for (child in children) {
                    // Sums file lengths down the tree, e.g. a 10-byte file plus a subdirectory
                    // holding a 5-byte file gives 15.
                    size += if (child.isDirectory) {
                        directorySize(child)
                    } else {
                        child.length()
                    }
                }
            } catch (ignore: IOException) {
            }
            return size
        }
        return 0
    }

    /**
     * 调转系统设置中的该app的详情
     */
    fun openAppSettings(context: Context) {
        val intent = Intent()
        // NEW_TASK lets a non-Activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.data = Uri.fromParts("package", context.packageName, null)
        context.startActivity(intent)
    }

    /**
     * 尝试跳转到对应的界面
     */
    fun tryStartActivity(context: Context, intent: Intent): Boolean {
        // Any exception, such as no activity matching the intent, yields false instead of
        // propagating.
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (ignore: Exception) {
        }
        return false
    }
}
