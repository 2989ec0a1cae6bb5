/*
 * Holds one shared, nullable WebDialog reference for the whole process.
 */
package app.nav

import app.ui.dialog.WebDialog

object DialogHolder {
    var dialog: WebDialog? = null
}
