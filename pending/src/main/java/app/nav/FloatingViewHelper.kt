package app.nav

import android.view.Gravity
import android.widget.FrameLayout
import com.imuxuan.floatingview.EnFloatingView
import com.imuxuan.floatingview.FloatingMagnetView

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

        // Set before the creation step below, because a new view is built with this type.
        floatingView().c = type

        val withParams = floatingView()
        // Stored so a view created later gets these params, and applied now to one that already
        // exists.
        withParams.d = lp
        withParams.a?.layoutParams = lp

        // create and attach the floating view only once
        val container = floatingView()
        synchronized(container) {
            if (container.a == null) {
                val view = EnFloatingView(j.j.a.d.a.a, container.c)
                container.a = view
                view.layoutParams = container.d
                // Attached only when b() is non-null; otherwise the view exists but is not added.
                if (container.b() != null) {
                    container.b()!!.addView(view)
                }
            }
        }

        val magnetView = floatingView().a
        if (magnetView != null) {
            if (x >= 0) {
                magnetView.l = x
            }
            if (x >= 0) {
                magnetView.m_3 = x
            }
        }

        val listener = object : j.j.a.c {
            override fun a(view: FloatingMagnetView?) {
                // onClick may be null, and then a click does nothing.
                onClick?.invoke()
            }
        }
        floatingView().a?.setMagnetViewListener(listener)
    }

    // lazily created shared floating view manager
    private fun floatingView(): j.j.a.b {
        if (j.j.a.b.e_4 == null) {
            synchronized(j.j.a.b::class.java) {
                if (j.j.a.b.e_4 == null) {
                    j.j.a.b.e_4 = j.j.a.b(null)
                }
            }
        }
        return j.j.a.b.e_4!!
    }
}
