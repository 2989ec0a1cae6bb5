/*
 * Abstract base for QQ SDK UI listeners that adds nothing to IUiListener.
 */
package app.feature.common

import com.tencent.tauth.IUiListener

abstract class QqListenerBase : IUiListener {
}
