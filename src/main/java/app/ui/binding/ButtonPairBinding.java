package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingUtil;

/**
 * Holds two buttons from the inflated layout.
 */
public abstract class ButtonPairBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.Button firstButton;
    public final android.widget.Button secondButton;

    public ButtonPairBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.Button firstButton
        , android.widget.Button secondButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    /**
     * Inflates with no parent and without attaching, using the default binding component.
     */
    public static ButtonPairBinding inflate(android.view.LayoutInflater inflater) {
        return (ButtonPairBinding) inflateInternal(inflater, 2131427471, null, false, DataBindingUtil.getDefaultComponent());
    }

}
