/*
 * Mutable download progress: total size, bytes so far, the finished file and a state code.
 */
package app.welcome

import java.io.File

/**
 * 在下载升级更新的时候，对下载进行进度的监控
 */
class UpgradeProgress(
    /**
     * 需要保存的文件总体积
     */
    val totalSize: Long,
) {
    /**
     * 已经下载的字节数量
     */
    var downloadedBytes: Long = 0

    /**
     * 已经下载的文件
     */
    var outputFile: File? = null

    /**
     * 0 正在下载
     * 1 结束
     * 2 异常
     */
    var state: Int = 0
    /**
     * Equality and hash use only totalSize, so snapshots with equal totals compare equal whatever
     * their bytes, state or file.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpgradeProgress) return false

        if (totalSize != other.totalSize) return false

        return true
    }

    override fun hashCode(): Int {
        return totalSize.hashCode()
    }

    override fun toString(): String {
        return "UpgradeProgress(totalSize=$totalSize)"
    }
}
