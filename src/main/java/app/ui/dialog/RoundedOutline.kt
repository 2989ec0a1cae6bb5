/*
 * Clips a view to a rounded rectangle of the given radius, sized from the part of the view visible
 * on screen but anchored at the view's own top-left corner.
 */
package app.ui.dialog

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutline(private val radius: Float): ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        val selfRect = Rect(0, 0, rect.right - rect.left - 0,
            rect.bottom - rect.top - 0)
        outline.setRoundRect(selfRect, radius)
    }
}
