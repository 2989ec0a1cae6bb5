/*
 * Holds references to two editable text fields and five text views of one layout, so callers can
 * reach them as final fields without looking them up. A subclass finds the views and passes them
 * in; the base class receives the binding component, the root view and the count of observed local
 * fields.
 */
package app.ui.binding;

import android.view.View;

public abstract class EditFormBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.EditText etBaseUrl;
    public final android.widget.EditText etH5Url;
    public final android.widget.TextView tvH5Dev;
    public final android.widget.TextView tvH5Local;
    public final android.widget.TextView tvH5Local2;
    public final android.widget.TextView tvLocal;
    public final android.widget.TextView tvLocalDev;

    public EditFormBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.EditText etBaseUrl
        , android.widget.EditText etH5Url
        , android.widget.TextView tvH5Dev
        , android.widget.TextView tvH5Local
        , android.widget.TextView tvH5Local2
        , android.widget.TextView tvLocal
        , android.widget.TextView tvLocalDev
    ) {
        // The super call must come first. The view fields are final, so they are set once here and
        // can never be swapped for other views.
        super(_bindingComponent, _root, _localFieldCount);
        this.etBaseUrl = etBaseUrl;
        this.etH5Url = etH5Url;
        this.tvH5Dev = tvH5Dev;
        this.tvH5Local = tvH5Local;
        this.tvH5Local2 = tvH5Local2;
        this.tvLocal = tvLocal;
        this.tvLocalDev = tvLocalDev;
    }

}
