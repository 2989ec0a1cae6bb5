/*
 * Concrete binding for a layout with a RelativeLayout root and one SVGAImageView. The view found
 * by id is handed to SvgaBaseBinding. With no variables, its rebind cycle only sets and clears
 * dirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.opensource.svgaplayer.SVGAImageView;

public class SvgaLayoutBinding extends SvgaBaseBinding {

    public long dirtyFlags = -1;
    @NonNull
    public final RelativeLayout container;

    public static final SparseIntArray idMap;
    static {
        idMap = new SparseIntArray();
        // The SVGA view is found by id and placed in slot 1; slot 0 is the root container.
        idMap.put(2131231291, 1);
    }

    public SvgaLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // Two slots: the root and the SVGA view.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 2, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private SvgaLayoutBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (SVGAImageView) bindings[1]);
        container = (RelativeLayout) bindings[0];
        // Clears the tag that mapBindings used to find the root.
        container.setTag((Object)null);

        // Lets the library find this binding from the root view.
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // There is nothing to bind, so only the flag is cleared.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            this.dirtyFlags = 1;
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
        // Any id is accepted and nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
