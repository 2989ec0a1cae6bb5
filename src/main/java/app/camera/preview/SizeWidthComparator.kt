/*
 * Orders camera sizes by ascending width alone, so sizes of equal width compare as equal whatever
 * their heights.
 */
package app.camera.preview

import android.hardware.Camera

import java.util.Comparator

object SizeWidthComparator : Comparator<Camera.Size> {
    override fun compare(size: Camera.Size, size2: Camera.Size): Int {
        val w1 = size.width
        val w2 = size2.width
        return when {
            w1 > w2 -> 1
            w1 == w2 -> 0
            else -> -1
        }
    }
}
