/*
 * Abstract data-binding base that holds one Indicator item, which SelectedBackgroundBinding stores
 * and reads.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.ui.dialog.Indicator;

public abstract class SelectableItemBinding extends ViewDataBinding {

    public Indicator item;

    public SelectableItemBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

}
