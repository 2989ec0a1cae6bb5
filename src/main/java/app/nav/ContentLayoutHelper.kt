/*
 * Finds the first child of the activity's content frame and registers a KeyboardLayoutListener on
 * its tree observer. On each global layout, that listener receives this helper and its mutable
 * height fields.
 */
package app.nav

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 软键盘弹出时缩小内容视图的高度 (由 KeyboardLayoutListener 调整), 键盘收起后恢复
 */
class ContentLayoutHelper(activity: Activity, val isFullscreen: Boolean) {
    /**
     * The content view is read at construction, so the helper must be created after
     * setContentView.
     */
    val contentView: View = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
    val contentParams: ViewGroup.LayoutParams = contentView.layoutParams
    var fullHeightPending = true
    var fullHeight = 0
    var previousVisibleHeight = 0

    init {
        contentView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(this))
    }
}
