/*
 * Base for a layout with an image, a progress bar and a web view. ProgressImageItemBinding
 * implements setProgressValue by storing the Integer in mProgressValue for the next binding pass.
 */
package app.ui.binding;

import android.view.View;

public abstract class ProgressImageBinding extends androidx.databinding.ViewDataBinding {
    public Integer mProgressValue;
    public final android.widget.ImageView imageView;
    public final android.widget.ProgressBar progressBar;
    public final android.webkit.WebView webView;

    public ProgressImageBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView imageView
        , android.widget.ProgressBar progressBar
        , android.webkit.WebView webView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    public abstract void setProgressValue(java.lang.Integer progressValue);

}
