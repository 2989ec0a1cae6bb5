/*
 * Binding for a web dialog layout with a close button. It stores the WebDialog given to
 * setWebModel and, on a full rebind, attaches one click listener to the close button that
 * dismisses that dialog. Bit 1 of dirtyFlags marks a new model and bit 2 a full rebind.
 * executeBindings acts only on bit 2, because the model is read only when the button is clicked.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.dialog.WebDialog;
import app.binding.click.PositionClickListener;

public class WebViewBinding extends WebBaseBinding implements PositionClickListener.Callback {

    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final ImageView closeButton;

    public long dirtyFlags = -1;

    public final View.OnClickListener clickListener;

    public static final SparseIntArray idMap;
    static {
        idMap = new SparseIntArray();
        // The WebView is found by id and placed in slot 2; slots 0 and 1 are the tagged root and
        // the close button.
        idMap.put(2131231393, 2);
    }

    public WebViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private WebViewBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (WebView) bindings[2]);
        root = (RelativeLayout) bindings[0];
        root.setTag((Object)null);
        closeButton = (ImageView) bindings[1];
        closeButton.setTag((Object)null);
        // Lets the library find this binding from the root view.
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        // Source id 1 is passed back to onItemClick when the close button is
        // clicked.
        clickListener = new PositionClickListener(this, 1);
        // Schedules the first rebind with bit 2, which attaches the close listener.
        this.invalidateAll();
    }

    @Override
    public void setWebModel(@Nullable WebDialog viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Setting a model sets only bit 1, which executeBindings ignores, so the model is
            // simply kept for onItemClick.
            this.dirtyFlags |= 1;
        }

        // 6 matches the id that setVariable routes to setWebModel.
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        if ((dirtyFlags & 2) != 0) {
            this.closeButton.setOnClickListener(this.clickListener);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces any pending bits with 2, so the listener is attached again on the next
            // pass.
            this.dirtyFlags = 2;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only id 6 is known; any other id returns false.
        if (6 == variableId) {
            this.setWebModel((WebDialog)variable);
            variableSet = true;
        } else {
            variableSet = false;
        }

        return variableSet;
    }


    @Override
    public final void onItemClick(int sourceId, View view) {
        // The source id is ignored because the close button is the only view wired to this
        // callback. The model is read at click time, so a model set after binding still takes
        // effect, and with a null model the click does nothing.
        WebDialog viewModel = this.viewModel;
        boolean viewModelNotNull = false;
        viewModelNotNull = viewModel != null;
        if (viewModelNotNull) {
                viewModel.dismiss();
        }

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The field count is 0, so nothing inside the model triggers a rebind.
        return false;
    }
}
