/*
 * Abstract binding for the alert dialog layout that holds two buttons, a button bar, a scroll
 * container and an optional AlertViewModel. Subclasses receive the views through the constructor
 * and decide in setViewModel how the model reaches the views. inflate builds the concrete subclass
 * from R.layout.dialog_alert.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.ui.dialog.AlertViewModel;
import tech.telbebex.livechat.app.R;

public abstract class ButtonScrollBinding extends ViewDataBinding {

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button confirmButton;

    @NonNull
    public final LinearLayout buttonBar;

    @NonNull
    public final ScrollView scrollContainer;

    /**
     * Stays null until setViewModel runs. ContentBinding reads it only when it rebinds.
     */
    @Nullable
    public AlertViewModel viewModel;

    public ButtonScrollBinding(Object _bindingComponent, View _root, int _localFieldCount, Button cancelButton, Button confirmButton, LinearLayout buttonBar, ScrollView scrollContainer) {

        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.buttonBar = buttonBar;
        this.scrollContainer = scrollContainer;
    }

    public abstract void setViewModel(@Nullable AlertViewModel viewModel);

    @NonNull
    public static ButtonScrollBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given and the view is not attached, so the caller adds the root view to its
        // container or window itself.
        return (ButtonScrollBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_alert, null, false, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
}
