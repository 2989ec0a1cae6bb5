/*
 * Maps a hide flag to GONE when true and VISIBLE when false on the given view.
 */
@file:JvmName("ViewVisibility")

package app.ui.binding

import android.view.View

fun setVisibility(view: View, hide: Boolean) {
    view.visibility = if (hide) View.GONE else View.VISIBLE
}
