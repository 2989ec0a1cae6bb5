/*
 * Abstract data-binding base that keeps a CallActivity listener and a CallViewModel item in public
 * fields and leaves both setters to concrete subclasses.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.call.CallActivity;
import app.call.CallViewModel;

public abstract class ItemHandlerBinding extends ViewDataBinding {
    public CallActivity listener;
    public CallViewModel item;

    public ItemHandlerBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
    public abstract void setListener(CallActivity listener);
    public abstract void setItem(CallViewModel item);
}
