package app.call2

import java.io.File

/**
 * 持有文件回调，enabled 标记是否启用
 */
class FileCallbackHolder(val callback: (File) -> Unit) {

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var enabled: Boolean = false
}
