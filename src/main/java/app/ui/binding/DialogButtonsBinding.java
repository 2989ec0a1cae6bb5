/*
 * Layout binding with no data variables. It looks up a container and two buttons once, hands the
 * buttons to PopupBuyVipBinding, and keeps dirtyFlags only so the library can see when its single
 * pending rebind has run.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding with no variables. It only holds the container and the two buttons passed to
 * PopupBuyVipBinding, so a rebind just clears the dirty flag.
 */
public class DialogButtonsBinding extends PopupBuyVipBinding {

    public long dirtyFlags = -1;
    @NonNull
    public final RelativeLayout container;

    public static final SparseIntArray idMap;
    static {
        idMap = new SparseIntArray();
        // The two views found by id land in slots 1 and 2; slot 0 is the tagged root container.
        idMap.put(2131230856, 1);
        idMap.put(2131230855, 2);
    }

    public DialogButtonsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private DialogButtonsBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Slot 2 goes first and slot 1 second. Keep this order in step with the PopupBuyVipBinding
        // constructor's parameters.
        super(bindingComponent, view, 0, (Button) bindings[2], (Button) bindings[1]);
        container = (RelativeLayout) bindings[0];
        container.setTag((Object)null);

        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Nothing is bound here, so a rebind only clears the flag that hasPendingBindings
            // reports.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 1 is the only flag. The constructor calls this method so that exactly one rebind
            // is scheduled and then cleared.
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
        // Reports every id as handled while storing nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
