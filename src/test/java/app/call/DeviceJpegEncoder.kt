package app.call

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * The device's JPEG encoder for camera frames (tests need `@Config(shadows = [DeviceJpegEncoder::class])`):
 * Robolectric's legacy graphics write nothing for YuvImage.compressToJpeg, and its native graphics have no
 * linux/arm64 library. This one writes the frame's luma plane as a greyscale JPEG.
 */
@Implements(YuvImage::class)
class DeviceJpegEncoder {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val picture = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY)
        for (row in 0 until rectangle.height()) {
            for (column in 0 until rectangle.width()) {
                // The luma plane is the first width × height bytes, row by row, e.g. row 2, column
                // 5 of a 640-wide frame is byte 1285; "and 0xff" turns a signed byte such as -1
                // into 255.
                val luma = image.yuvData[(rectangle.top + row) * image.width + rectangle.left + column].toInt() and 0xff
                picture.raster.setSample(column, row, 0, luma)
            }
        }
        // Returns false when ImageIO has no writer for "jpg".
        return ImageIO.write(picture, "jpg", stream)
    }
}
