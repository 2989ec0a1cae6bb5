// Stand-in for recycler-view-divider (not served on Maven Central): empty space of a fixed size between a RecyclerView's items.
package com.fondesa.recyclerviewdivider

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun Context.dividerBuilder(): DividerBuilder = DividerBuilder()

class DividerBuilder {
    private var size = 0

    /** The divider draws nothing; only its space is kept. */
    fun asSpace(): DividerBuilder = this

    /** Size of the space, in pixels. */
    fun size(size: Int): DividerBuilder = apply { this.size = size }

    fun build(): BaseDividerItemDecoration = BaseDividerItemDecoration(size)
}

class BaseDividerItemDecoration(private val size: Int) : RecyclerView.ItemDecoration() {
    fun addTo(recyclerView: RecyclerView) {
        recyclerView.addItemDecoration(this)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The space goes before every item but the first, along the list's orientation.
        if (parent.getChildAdapterPosition(view) <= 0) return
        // Grids count as plain lists here; the library spaces them by span.
        val horizontal = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        if (horizontal) outRect.left = size else outRect.top = size
    }
}
