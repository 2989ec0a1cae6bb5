/*
 * A concrete BaseViewModel subclass that adds no members of its own.
 */
package app.core.base

import app.base.BaseViewModel

class BaseHolder : BaseViewModel()
