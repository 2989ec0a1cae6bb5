/*
 * Reads JSON channel metadata from the ZIP end-of-central-directory comment of the app's own
 * installed package and keeps it as a shared ApkInfo. getApkInfo returns the held value when there
 * is one. Otherwise it finds the end record with findEocdOffset, reads the comment after the
 * record's fixed 22 bytes and parses it. It stores the result so later calls reuse it, and falls
 * back to an empty ApkInfo when a step fails.
 */
package app.nav

import app.application.App
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import tech.telbebex.livechat.app.api.ApkInfo

object ApkInfoReader {
    private var apkInfo: ApkInfo? = ApkInfo(appStore = "baidu")

    /**
     * Scans backward for the signature bytes 0x50 0x4b 0x05 0x06. It returns the count of bytes
     * from the signature's first byte to the buffer end, or -1. For example, a 1024-byte buffer
     * whose signature starts at index 1000 gives 24.
     */
    fun findEocdOffset(buffer: ByteArray): Long {
        var index = buffer.size
        while (--index >= 0) {
            if (index < 4) {
                return -1
            }
            if (buffer[index] == 0x06.toByte() &&
                buffer[index - 1] == 0x05.toByte() &&
                buffer[index - 2] == 0x4b.toByte() &&
                buffer[index - 3] == 0x50.toByte()
            ) {
                return (buffer.size - (index - 3)).toLong()
            }
        }
        return -1
    }

    fun getApkInfo(): ApkInfo {
        apkInfo?.let {
            return it
        }
        val apkFile = File(App.context.packageCodePath)
        val apkFileLen = apkFile.length()
        val readLength = 1024L
        var channelLength = -1L
        // Files shorter than 1024 bytes skip the search, leaving channelLength at -1 and no JSON
        // to parse.
        if (apkFileLen >= readLength) {
            var file: RandomAccessFile? = null
            try {
                file = RandomAccessFile(apkFile, "r")
                val readBuffer = ByteArray(1024)
                file.seek(apkFileLen - readLength)
                file.readFully(readBuffer)
                channelLength = findEocdOffset(readBuffer)
                if (channelLength == -1L) {
                    // The larger second read covers a comment of up to 65535 bytes, the ZIP
                    // maximum, plus room for the record itself.
                    val maxReadBuffer = ByteArray(65 * 1024 + 1024)
                    file.seek(apkFileLen - maxReadBuffer.size)
                    file.readFully(maxReadBuffer)
                    channelLength = findEocdOffset(maxReadBuffer)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                file?.close()
            }
        }

        var channelJson = ""
        if (channelLength != -1L) {
            var file: RandomAccessFile? = null
            try {
                file = RandomAccessFile(apkFile, "r")
                // Skips the record's 22 fixed bytes. With channelLength 24, this seeks to 2 bytes
                // before the file end and reads those 2 comment bytes.
                file.seek(apkFileLen - channelLength + 22)
                val channelBuffer = ByteArray(channelLength.toInt() - 22)
                file.readFully(channelBuffer)
                channelJson = String(channelBuffer)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    file?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        if (channelJson.isNotBlank()) {
            apkInfo = JsonUtils.fromJsonString(channelJson, ApkInfo::class.java)
        }

        if (apkInfo == null) {
            apkInfo = ApkInfo()
        }
        return apkInfo!!
    }
}
