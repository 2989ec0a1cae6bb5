/*
 * Mutable title-bar settings. The defaults are a back arrow that finishes the current activity, a
 * preset title and a hidden right side. The fields are @JvmField so Java code sees them as plain
 * fields.
 */
package app.feature.common

import android.graphics.drawable.Drawable
import app.nav.UiUtils
import tech.telbebex.livechat.app.R

class TitleBarConfig {
  @JvmField var leftIcon: Drawable? = UiUtils.getDrawable(R.drawable.icon_left_arrow)
  @JvmField var leftText: String = ""
  @JvmField var onLeftClickListener: () -> Unit = FinishActivityAction
  @JvmField var title: String = "趣桃"
  @JvmField var rightIcon: Drawable? = null

  @JvmField var secondaryIcon: Drawable? = null
  @JvmField var rightText: String? = null
  @JvmField var onRightClickListener: (()->Unit)? = null
  @JvmField var showRight: Boolean = false
}
