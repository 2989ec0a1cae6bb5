/*
 * Abstract binding for a dialog layout that holds a WebView and a WebDialog variable. Subclasses
 * store the dialog through setWebModel.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.ui.dialog.WebDialog;

public abstract class WebBaseBinding extends ViewDataBinding {

    @NonNull
    public final WebView webView;

    /**
     * Stays null until setWebModel runs. The subclass uses it to dismiss the dialog.
     */
    @Nullable
    public WebDialog viewModel;

    public WebBaseBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
    }

    public abstract void setWebModel(@Nullable WebDialog viewModel);
}
