/*
 * Shows an Indicator's state as the background of a single view: indicator_selected when
 * getCurrent() is true, otherwise indicator_normal. setVariable with id 7 stores the item, sets
 * dirty bit 0 and requests a rebind. executeBindings takes a snapshot of the flags, clears them
 * under the lock, and swaps the background only when bit 0 or bit 1 was set.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.ui.dialog.Indicator;

import tech.telbebex.livechat.app.R;

public class SelectedBackgroundBinding extends SelectableItemBinding {
    public final View backgroundView;
    // Bit 0: item changed, bit 1: full rebind requested.
    public long dirtyFlags;

    public SelectedBackgroundBinding(androidx.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 1, null, null));
    }

    private SelectedBackgroundBinding(androidx.databinding.DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0);
        // Marks everything pending until invalidateAll below replaces it with 2.
        this.dirtyFlags = -1L;
        this.backgroundView = (View) bindings[0];
        this.backgroundView.setTag(null);
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean handled = true;
        // Only id 7 is handled; any other id returns false and leaves the item unchanged.
        if (7 == variableId) {
            this.item = (Indicator) variable;
            synchronized(this) {
                this.dirtyFlags |= 1L;
            }
            notifyPropertyChanged(7);
            super.requestRebind();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void executeBindings() {
        Drawable backgroundDrawable = null;
        long flags;
        synchronized(this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }


        Indicator item = this.item;
        boolean selected  = false;

        long itemDirty = flags & 3L;
        if (itemDirty != 0L) {
            if (item != null) {
                // A null item counts as not selected, which yields indicator_normal.
                selected = item.getCurrent();
            }

            if (itemDirty != 0L) {
                if (selected) {
                    flags |= 8L;
                } else {
                    flags |= 4L;
                }
            }

            // For example, getCurrent() true resolves indicator_selected from the view's own
            // context.
            backgroundDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.backgroundView.getContext(), selected ? R.drawable.indicator_selected : R.drawable.indicator_normal);
        }

        // Uses the same mask as the lookup, so a pass with nothing dirty never replaces the
        // background with the still-null drawable.
        if ((flags & 3L) != 0L) {
            this.backgroundView.setBackground(backgroundDrawable);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never trigger a rebind.
        return false;
    }
}
