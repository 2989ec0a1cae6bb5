/*
 * Binding for a form layout with two EditTexts and five TextViews and no data variables. It looks
 * the views up once and passes them to EditFormBinding in that constructor's order. Its rebind
 * only clears dirtyFlags, so this binding writes nothing into the views itself.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class EditFormBindingImpl extends EditFormBinding {

    public long dirtyFlags = -1;
    @NonNull
    public final LinearLayout rootLayout;

    public static final SparseIntArray idMap;
    static {
        idMap = new SparseIntArray();
        // All seven form views are found by id and mapped to slots 1 to 7; slot 0 is the root
        // layout.
        idMap.put(2131230968, 1);
        idMap.put(2131231357, 2);
        idMap.put(2131231356, 3);
        idMap.put(2131230970, 4);
        idMap.put(2131231353, 5);
        idMap.put(2131231354, 6);
        idMap.put(2131231355, 7);
    }

    public EditFormBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // 8 slots: the root plus the seven views found by id.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private EditFormBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The slots are passed out of order (1, 4, 5, 6, 7, 3, 2) to match the parameter order of
        // EditFormBinding's constructor. Reordering them here would attach fields to the wrong
        // views.
        super(bindingComponent, view, 0, (EditText) bindings[1], (EditText) bindings[4], (TextView) bindings[5],
                (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[3], (TextView) bindings[2]);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag((Object)null);

        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 1 is the only flag. The constructor calls this method so that one rebind is
            // scheduled and then cleared.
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
        // Accepts any id and stores nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
