/*
 * Picks the preview size closest to a requested width and height, after sorting by width with
 * SizeWidthComparator, and keeps shared camera state in one mutable singleton.
 */
package app.camera.preview

import android.hardware.Camera

import java.util.Collections
import kotlin.math.abs

internal object CameraHelper {

    fun chooseBestSize(sizes: List<Camera.Size>, width: Int, height: Int): Camera.Size {
        // Sorts the caller's list in place; the list must be non-empty because sizes[0] seeds the
        // search.
        Collections.sort(sizes, SizeWidthComparator);
        //拿出最优尺寸
        var temp = sizes[0]
        var diff = false//判断之前的宽高比是否找到
        for (size in sizes) {
            if (size.width == width && size.height == height) {
                temp = size
                break
            } else {
                // A size sharing one dimension wins if its other dimension is closer; e.g. for
                // 1280x720, 1280x800 replaces 640x480 (80 vs 240).
                if (size.width == width) {//找到宽高比
                    diff = true
                    if (abs(temp.height - height) > abs(size.height - height)) {
                        temp = size
                    }
                } else if (size.height == height) {//找到宽高比
                    diff = true
                    if (abs(temp.width - width) > abs(size.width - width)) {
                        temp = size
                    }
                } else {
                    // A size matching neither dimension replaces temp only if both sides are
                    // strictly closer and no one-dimension match was seen.
                    if (!diff && abs(temp.width - width) > abs(size.width - width)
                        && abs(temp.height - height) > abs(size.height - height))
                        temp = size
                }

            }

        }
        return temp
    }

    var camera: Camera? = null
    var previewCallback: Camera.PreviewCallback? = null
    var cameraId: Int = 1
    var displayOrientation: Int = 0
}
