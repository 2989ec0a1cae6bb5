/*
 * Abstract binding for the gift item layout with a single nullable Gift variable, which subclasses
 * bind through setGift. inflate builds it from R.layout.item_gift and can attach it to the given
 * parent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tech.telbebex.livechat.app.api.social.Gift;
import tech.telbebex.livechat.app.R;

public abstract class GiftBaseBinding extends ViewDataBinding {

    @Nullable
    public Gift gift;

    public GiftBaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setGift(@Nullable Gift gift);

    /**
     * When attachToParent is false, the parent only supplies layout parameters and the caller adds
     * the view itself.
     */
    public static GiftBaseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return (GiftBaseBinding) inflateInternal(inflater, R.layout.item_gift, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }
}
