/*
 * Base for a list row: it holds the row's container, title view and divider. It also keeps the
 * TitleBarConfig item that a subclass draws.
 */
package app.ui.binding;

import android.view.View;

import app.feature.common.TitleBarConfig;

public abstract class ListItemBaseBinding extends androidx.databinding.ViewDataBinding {
    /**
     * Unlike the view fields, this is not final. ListItemCardBinding.setItem replaces it, and
     * executeBindings reads it on every pass.
     */
    public TitleBarConfig mItem;
    public final android.widget.RelativeLayout container;
    public final android.widget.TextView titleTextView;
    public final android.view.View dividerView;

    public ListItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.RelativeLayout container
        , android.widget.TextView titleTextView
        , android.view.View dividerView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.titleTextView = titleTextView;
        this.dividerView = dividerView;
    }

}
