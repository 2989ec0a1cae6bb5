/*
 * Empty BaseViewModel subclass; wechatSignIn posts its results through this model's LiveData.
 */
package app.feature.common

import app.base.BaseViewModel

class SignInWxViewModel : BaseViewModel() {
}
