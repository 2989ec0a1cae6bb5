package app.nav

import android.view.Gravity
import android.widget.FrameLayout
import app.nav.UiUtils.dpToPx
import com.imuxuan.floatingview.FloatingMagnetView
import com.imuxuan.floatingview.FloatingView
import com.imuxuan.floatingview.MagnetViewListener

object FloatingViewHelper {
    /**
     * Updates the shared floating view's type, layout and click action, and creates and attaches
     * the view on the first call.
     */
    fun showFloatingView(type: Int, onClick: (() -> Unit)?) {
        val x = dpToPx(80)
        val z = dpToPx(10)
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            // Keeps the existing left and top margins and offsets the view from the right and
            // bottom edges.
            setMargins(leftMargin, topMargin, z, x)
        }

        // Set before the creation step below, because a new view is built with this layout.
        FloatingView.get().customView(type)

        // Stored so a view created later gets these params, and applied now to one that already
        // exists.
        FloatingView.get().layoutParams(lp)

        // create and attach the floating view only once
        FloatingView.get().add()

        val listener = object : MagnetViewListener {
            override fun onClick(view: FloatingMagnetView?) {
                // onClick may be null, and then a click does nothing.
                onClick?.invoke()
            }
        }
        FloatingView.get().listener(listener)
    }
}
