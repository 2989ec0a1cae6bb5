package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base for the room message line: one string, variable 8.
 */
public abstract class TextBaseBinding extends ViewDataBinding {

    /**
     * Null until variable 8 is set.
     */
    protected String mName;

    public TextBaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
