/*
 * An empty ViewModel subclass of BaseViewModel, with no members of its own.
 */
package app.feature.common

import app.base.BaseViewModel

class WebViewViewModel : BaseViewModel()
