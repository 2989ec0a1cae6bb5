package app.io

import android.content.ClipboardManager
import android.content.Context

/**
 * The text of the clipboard's first item, or "" when it holds none.
 */
fun getClipboardText(context: Context): String {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // A missing clip or a clip with no items gives "", never null.
    val clip = clipboard.primaryClip ?: return ""
    if (clip.itemCount == 0) return ""
    // coerceToText also turns a non-text item, such as a URI, into text.
    return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
}
