/*
 * A concrete BaseViewModel subclass that adds no members of its own.
 */
package app.feature.common

import app.base.BaseViewModel

class ViewModelImpl : BaseViewModel() {
}
