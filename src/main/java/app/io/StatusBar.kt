package app.io

import android.app.Activity
import android.graphics.Color
import android.view.View

/**
 * Lets the content draw under a transparent status bar, or restores the default bar.
 */
fun Activity.setTransparentStatusBar(transparent: Boolean) {
    val decorView = window.decorView
    if (transparent) {
        // ORs in the two layout flags and keeps every other system UI flag as it is.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Transparent, so the content drawn under the bar shows through.
        window.statusBarColor = Color.TRANSPARENT
    } else {
        // Clears only the two layout flags; other flags are untouched.
        decorView.systemUiVisibility = decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
    }
}

/**
 * Dark status bar icons, for light content behind the bar.
 */
fun Activity.setLightStatusBar() {
    val decorView = window.decorView
    // Adds the flag without touching others. clearLightStatusBar removes it.
    decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
}

/**
 * Clears only the light status bar flag, which brings back light icons.
 */
fun Activity.clearLightStatusBar() {
    val decorView = window.decorView
    decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
}
