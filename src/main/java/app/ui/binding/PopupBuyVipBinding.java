/*
 * Abstract binding for popup_buy_vip that holds its cancel and confirm buttons. inflate creates it
 * through ViewDataBinding.inflateInternal with the default component, with no parent and not
 * attached, and casts the result to this type.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingUtil;

import tech.telbebex.livechat.app.R;

public abstract class PopupBuyVipBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.Button cancelButton;
    public final android.widget.Button confirmButton;

    public PopupBuyVipBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.Button cancelButton
        , android.widget.Button confirmButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
    }

    public static PopupBuyVipBinding inflate(android.view.LayoutInflater inflater) {
        // The null parent and false attach flag leave the caller to add the root view wherever the
        // popup needs it.
        return (PopupBuyVipBinding) inflateInternal(inflater, R.layout.popup_buy_vip, null, false, DataBindingUtil.getDefaultComponent());
    }

}
