/*
 * A GridView that reports the full height of all its rows instead of scrolling.
 */
package tech.telbebex.livechat.app.social.chat.emoji

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * 不滚动的 GridView: 按全部内容的高度测量, 放在分页里使用
 */
class ExpandGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Int.MAX_VALUE shr 2 fits the 30-bit size field of a MeasureSpec; with AT_MOST, GridView
        // measures every row.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
