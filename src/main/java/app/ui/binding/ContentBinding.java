/*
 * Binds an AlertViewModel onto the alert layout: the title, the message, and the text and
 * visibility of both buttons. setViewModel, invalidateAll and executeBindings share the dirtyFlags
 * bits under this object's lock. The setters mark bits and request a rebind, and executeBindings
 * takes and clears the bits before it reads the model once. The views pick up later changes to the
 * model's fields only after setViewModel or invalidateAll runs again.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.dialog.AlertViewModel;
import app.nav.StringUtils;

public class ContentBinding extends ButtonScrollBinding {

    @NonNull
    public final LinearLayout rootLayout;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView contentView;
    /**
     * Bit 1 marks a new view model and bit 2 a full rebind, and executeBindings acts on either
     * one. The field starts at -1 (all bits set), but the constructor's invalidateAll replaces
     * that with 2.
     */
    public long dirtyFlags = -1;

    public static final SparseIntArray idMap;
    static {
        // Views located by id instead of by layout tag go into slots 5 and 6 of the bindings
        // array, which become buttonBar and scrollContainer.
        idMap = new SparseIntArray();
        idMap.put(2131231071, 5);
        idMap.put(2131231290, 6);
    }

    public ContentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // mapBindings fills a 7-slot array with the layout's views once, and the private
        // constructor casts each slot.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 7, null, idMap));
    }

    // Receives the views looked up once by mapBindings
    private ContentBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Slot 4 is passed as the cancel button and slot 3 as the confirm button. Swapping them
        // would swap the two buttons' texts and visibility.
        super(bindingComponent, view, 0, (Button) bindings[4], (Button) bindings[3], (LinearLayout) bindings[5],
                (ScrollView) bindings[6]);
        // Clears the tags that mapBindings used to find these views.
        cancelButton.setTag((Object)null);
        confirmButton.setTag((Object)null);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag((Object)null);
        titleView = (TextView) bindings[1];
        titleView.setTag((Object)null);
        contentView = (TextView) bindings[2];
        contentView.setTag((Object)null);

        // Registers this binding on the root view so the library can find it from the view.
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
        // Marks a full rebind so the views are bound once even before any model is set.
        this.invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable AlertViewModel viewModel) {
        // The field is written before the flag is set, so the rebind that the flag triggers reads
        // the new model.
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 1;
        }

        // 12 is the same id that setVariable routes to this setter.
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags in one locked step. A setter that runs meanwhile then
            // sets fresh bits and schedules another pass, so its change is not lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }


        AlertViewModel viewModel = this.viewModel;

        boolean cancelButtonGone = false;
        String title_viewModelTitle = null;
        boolean viewModelHideMessage = false;
        boolean viewModelShowConfirm = false;
        String message_viewModelMessage = null;
        String confirmText_viewModelConfirmText = null;
        boolean isNullOrEmpty = false;
        String cancelText_viewModelCancelText = null;
        boolean confirmButtonGone = false;
        boolean titleVisible = false;
        boolean viewModelShowCancel = false;
        // With a null model every string stays null and every show flag stays false. Both buttons
        // then get true from the negation below, and the title is made invisible.
        if ((dirtyFlags & 3) != 0) {
            if (viewModel != null) {
                title_viewModelTitle = viewModel.title;
                viewModelShowConfirm = viewModel.showConfirm;
                message_viewModelMessage = viewModel.message;
                viewModelHideMessage = viewModel.hideMessage;
                confirmText_viewModelConfirmText = viewModel.confirmText;
                viewModelShowCancel = viewModel.showCancel;
                cancelText_viewModelCancelText = viewModel.cancelText;
            }

            isNullOrEmpty = StringUtils.isNullOrEmpty(title_viewModelTitle);
            // The model's show flags are negated before they reach ViewVisibility. For example,
            // showCancel true becomes false here.
            cancelButtonGone = !viewModelShowCancel;
            confirmButtonGone = !viewModelShowConfirm;
            titleVisible = !isNullOrEmpty;
        }

        if ((dirtyFlags & 3) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(cancelButton, cancelText_viewModelCancelText);
            ViewVisibility.setVisibility(cancelButton, cancelButtonGone);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(confirmButton, confirmText_viewModelConfirmText);
            ViewVisibility.setVisibility(confirmButton, confirmButtonGone);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, title_viewModelTitle);
            // An empty title keeps its space but is not shown
            if (titleVisible) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(contentView, message_viewModelMessage);
            // hideMessage is passed without negation, unlike the two show flags.
            ViewVisibility.setVisibility(contentView, viewModelHideMessage);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Sets the flags instead of ORing them, so a pending bit 1 is replaced by 2. Both bits
            // lead to the same work in executeBindings, so no update is skipped.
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
        // Only variable id 12 is known; any other id returns false and leaves the binding
        // unchanged. A value for id 12 that is not an AlertViewModel throws ClassCastException at
        // the cast.
        if (12 == variableId) {
            this.setViewModel((AlertViewModel)variable);
            variableSet = true;
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The field count passed to the superclass is 0, so no observed field exists that could
        // report a change.
        return false;
    }
}
