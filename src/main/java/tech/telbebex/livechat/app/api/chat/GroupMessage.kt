/*
 * Selectable group message item; getBackground returns the selected drawable while selected is
 * true and null otherwise.
 */
package tech.telbebex.livechat.app.api.chat

import android.graphics.drawable.Drawable
import app.reflect.FieldAnnotation
import app.nav.UiUtils
import tech.telbebex.livechat.app.R

data class GroupMessage(
    val id: Long = 0,
    val content: String = ""
) {
    @FieldAnnotation
    var selected = false

    fun getBackground(): Drawable? {
        return if (selected) UiUtils.getDrawable(R.drawable.room_user_gag_selected) else null
    }
}
