/*
 * Resizes a content view when the soft keyboard shows or hides. It keeps its state on a shared
 * ContentLayoutHelper: the cached full height, the pending flag, the last visible height and the
 * layout params it edits.
 */
package app.nav

import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * 键盘布局监听器，当键盘显示时，调整内容视图的大小，使其适应可用显示区域。
 */
class KeyboardLayoutListener(
    private val helper: ContentLayoutHelper
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 当全局布局发生变化时，调整内容视图的布局参数，以适应键盘。
     * 如果键盘显示出来，调整内容视图的高度以避免键盘遮挡。
     * 如果键盘隐藏，恢复内容视图的原始高度。
     */
    override fun onGlobalLayout() {
        // The full height is captured once, on the first layout after the flag is set, before any
        // keyboard shrink is applied.
        if (helper.fullHeightPending) {
            helper.fullHeight = helper.contentView.height
            helper.fullHeightPending = false
        }
        val r = Rect()
        helper.contentView.getWindowVisibleDisplayFrame(r)
        // In fullscreen the frame top is subtracted. Otherwise the bottom edge alone counts as the
        // visible height.
        val visibleHeight = if (helper.isFullscreen) (r.bottom - r.top) else r.bottom

        // Skipping unchanged heights also ends the cycle that requestLayout would otherwise start
        // through the next global layout.
        if (visibleHeight != helper.previousVisibleHeight) {
            val rootView = helper.contentView.rootView
            val height = rootView.height
            val keyboardHeight = height - visibleHeight
            // Example: root 2000 and visible 1200 give 800, which is above 500, so the height
            // becomes 1200.
            if (keyboardHeight > height / 4) {
                helper.contentParams.height = height - keyboardHeight + 0
            } else {
                helper.contentParams.height = helper.fullHeight
            }
            helper.contentView.requestLayout()
            helper.previousVisibleHeight = visibleHeight
        }
    }
}
