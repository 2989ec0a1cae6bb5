/*
 * Holds a container, a title text view and a web view as final fields for a subclass that finds
 * them. WebPageBinding, for example, passes its slots 1, 3 and 2.
 */
package app.ui.binding;

import android.view.View;

public abstract class WebViewBaseBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.RelativeLayout container;
    public final android.widget.TextView titleView;
    public final android.webkit.WebView webView;

    public WebViewBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.RelativeLayout container
        , android.widget.TextView titleView
        , android.webkit.WebView webView
    ) {
        // The super call must come first; the three views are then fixed for the binding's
        // lifetime.
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.titleView = titleView;
        this.webView = webView;
    }

}
