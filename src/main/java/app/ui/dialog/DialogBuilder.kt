/*
 * Builds and shows a plain Dialog whose content is a ButtonScrollBinding layout bound to one
 * AlertViewModel. Each setter writes into the model, passes the model to the binding again and
 * returns this, so calls chain; the button setters also attach a ButtonClick listener. show
 * applies the pending bindings, then wraps the root view in a new Dialog. dismiss and every button
 * click close the latest dialog shown. All the alias methods forward to setTitle, setMessage,
 * setView, setPositiveButton or setNegativeButton.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.ui.binding.ButtonScrollBinding

/**
 * Alert over the dialog_alert layout and its AlertViewModel. Each button dismisses the dialog and
 * then runs its action. The layout shows the confirm button while the model's showConfirm is set,
 * the cancel button while its showCancel is set, and the message unless hideMessage is set.
 */
class DialogBuilder(val context: Context) {
    /**
     * The layout is inflated once, with no parent, at construction; every show call reuses the
     * same views.
     */
    val binding: ButtonScrollBinding = ButtonScrollBinding.inflate(LayoutInflater.from(context))
    private val model = AlertViewModel()
    private var dialog: Dialog? = null

    /**
     * Whether back and outside touches close the dialog.
     */
    var cancelable = false

    init {
        binding.setViewModel(model)
    }

    fun setTitle(title: String): DialogBuilder {
        model.title = title
        binding.setViewModel(model)
        return this
    }

    fun setMessage(message: String): DialogBuilder {
        model.message = message
        binding.setViewModel(model)
        return this
    }

    @JvmOverloads
    fun setPositiveButton(text: String = "确定", action: () -> Unit): DialogBuilder {
        model.confirmText = text
        model.showConfirm = true
        binding.setViewModel(model)
        binding.confirmButton.setOnClickListener(ButtonClick(action))
        return this
    }

    @JvmOverloads
    fun setNegativeButton(text: String = "取消", action: () -> Unit): DialogBuilder {
        model.cancelText = text
        model.showCancel = true
        binding.setViewModel(model)
        binding.cancelButton.setOnClickListener(ButtonClick(action))
        return this
    }

    fun setConfirmButton(text: String = "确定", listener: () -> Unit) = setPositiveButton(text, listener)

    fun setOkButton(text: String = "确定", listener: () -> Unit) = setPositiveButton(text, listener)

    fun setConfirmAction(text: String = "确定", action: () -> Unit) = setPositiveButton(text, action)

    fun setCancelButton(text: String = "取消", listener: () -> Unit) = setNegativeButton(text, listener)

    fun addNegativeButton(text: String, action: () -> Unit) = setNegativeButton(text, action)

    /**
     * Shows view between the message and the buttons.
     */
    fun setView(view: View): DialogBuilder {
        val root = binding.root as ViewGroup
        // Inserting at the button bar's index places view just before the bar. If buttonBar is not
        // a direct child of root, indexOfChild returns -1 and addView appends the view at the end.
        // Each call adds one more view.
        root.addView(view, root.indexOfChild(binding.buttonBar))
        return this
    }

    fun title(title: String) = setTitle(title)

    fun message(message: String) = setMessage(message)

    fun content(message: String) = setMessage(message)

    fun contentView(view: View) = setView(view)

    fun positive(text: String = "确定", action: () -> Unit) = setPositiveButton(text, action)

    fun negative(text: String = "取消", action: () -> Unit) = setNegativeButton(text, action)

    fun confirm(action: () -> Unit) = setPositiveButton(action = action)

    fun cancel(action: () -> Unit) = setNegativeButton(action = action)

    fun show(): DialogBuilder {
        // Pending bindings are applied first, so the model's current values are in the views
        // before the dialog appears.
        binding.executePendingBindings()
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(binding.root)
            // cancelable is read here, so it only takes effect if set before show.
            setCancelable(cancelable)
            show()
        }
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private inner class ButtonClick(val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            // The dialog is dismissed before the action runs, so an action that opens another
            // dialog does so after this one is asked to close.
            dismiss()
            action()
        }
    }
}
