/*
 * View helpers: dp to px conversion, a weak-reference liveness check, and recursive collection of
 * descendant views.
 */
package common.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

/**
 * dp 转 px (按屏幕密度四舍五入)
 */
fun dpToPx(context: Context, dp: Int): Int {
    // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5,
    // plus 0.5 gives 28.
    return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

/**
 * 引用仍指向对象时为 true
 */
fun isAlive(ref: WeakReference<*>?): Boolean {
    return ref?.get() != null
}

/**
 * view 下的全部子孙 view (深度优先, 不含 view 本身)
 */
fun getAllChildViews(view: View): ArrayList<View> {
    val views = ArrayList<View>()
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            views.add(child)
            // Each child is added before its own descendants, which gives pre-order depth-first
            // order.
            views.addAll(getAllChildViews(child))
        }
    }
    return views
}
