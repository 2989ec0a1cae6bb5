package app.feature.common

import android.graphics.drawable.Drawable
import app.nav.UiUtils
import tech.telbebex.livechat.app.R

class TitleBarConfig {
  /**
   * Left side defaults to a back arrow that finishes the current activity.
   */
  var leftIcon: Drawable? = UiUtils.getDrawable(R.drawable.icon_left_arrow)
  var leftText: String = ""
  var onLeftClickListener: () -> Unit = FinishActivityAction
  var title: String = "趣桃"
  var rightIcon: Drawable? = null

  var secondaryIcon: Drawable? = null
  var rightText: String? = null
  var onRightClickListener: (()->Unit)? = null
  /**
   * Right-side fields are ignored unless this is set.
   */
  var showRight: Boolean = false
}
