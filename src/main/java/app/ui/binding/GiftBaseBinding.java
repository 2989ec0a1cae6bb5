package app.ui.binding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import tech.telbebex.livechat.app.api.social.Gift;

/**
 * Base binding that exposes one Gift variable; setGift is left to subclasses.
 */
public abstract class GiftBaseBinding extends ViewDataBinding {

    @Nullable
    public Gift gift;

    public GiftBaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setGift(@Nullable Gift gift);
}
