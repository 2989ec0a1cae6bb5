/*
 * Creates ViewModels through their no-argument constructors and lets each BaseViewModel subscribe
 * to the EventBus once, at creation.
 */
package app.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

object ViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = super.create(modelClass)
        if (viewModel is BaseViewModel) {
            viewModel.register()
        }
        return viewModel
    }
}
