/*
 * Checks pure helpers with fixed numbers: duration text, the MD5 of a file, and where a four-byte
 * signature lies counted from the end of a buffer.
 */
package app.nav

import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilsTest {
    @Test
    fun durationsFormatInHoursMinutesAndSeconds() {
        // 3725 s = 1 h (3600) + 2 min (120) + 5 s.
        assertEquals("1时2分5秒", formatSeconds(3725))
        // Once hours are shown, zero minutes and seconds are still written.
        assertEquals("1时0分0秒", formatSeconds(3600))
        assertEquals("2分5秒", formatSeconds(125))
        assertEquals("59秒", formatSeconds(59))
        // The end comes first: 62,999 − 1,000 = 61,999 ms, which is 61 s, so the fraction is
        // dropped.
        assertEquals("通话时长：1分1秒", formatCallDuration(Date(62_999), Date(1_000)))
    }

    @Test
    fun md5OfFileContentOrNullForNoFile() {
        val file = File.createTempFile("md5", ".txt").apply { writeText("abc"); deleteOnExit() }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.computeMd5(file))
        // A directory yields null, not an error.
        assertNull(Md5Utils.computeMd5(file.parentFile!!))
    }

    @Test
    fun eocdOffsetCountsFromTheBufferEnd() {
        val buffer = ByteArray(1024)
        byteArrayOf(0x50, 0x4b, 0x05, 0x06).copyInto(buffer, 1000)
        // The signature starts at index 1000 of 1024 bytes, so the offset is 1024 − 1000 = 24.
        assertEquals(24L, ApkInfoReader.findEocdOffset(buffer))
        assertEquals(-1L, ApkInfoReader.findEocdOffset(ByteArray(64)))
    }
}
