/*
 * Puts one string into a single text view. Setting variable id 8 stores the string in mName and
 * raises bit 0x1, and invalidateAll sets bit 0x2. executeBindings clears the flags and writes the
 * stored name when either bit was set.
 */
package app.ui.binding;

import android.view.View;

public class TextItemBinding extends TextBaseBinding {

    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView nameText;

    public long dirtyFlags = -1L;

    public TextItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // Two slots, the root and the name view, both found by their tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null));
    }
    private TextItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        // Both views are found by tag, so both tags are cleared after the views are taken.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.nameText = (android.widget.TextView) bindings[1];
        this.nameText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (8 == variableId) {
            // The value is stored here directly rather than through a setter; a value that is not
            // a String fails this cast.
            this.mName = (java.lang.String) variable;
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    // no observable fields are registered by this binding
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String name = this.mName;

        if ((dirtyFlags & 0x3L) != 0) {
            // The name is written only when bit 0x1 or 0x2 was set; a null name is passed on
            // unchanged.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, name);
        }
    }
}
