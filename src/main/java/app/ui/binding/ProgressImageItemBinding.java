/*
 * Drives the progress bar of a layout that also holds a web view and an image, from one Integer.
 * setProgressValue stores the value and raises bit 0x1, and invalidateAll sets bit 0x2.
 * executeBindings clears the flags and, if either bit was set, unboxes the value and sets the bar.
 */
package app.ui.binding;

import android.view.View;

public class ProgressImageItemBinding extends ProgressImageBinding {

    public static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The web view and image view are found by id into slots 2 and 3. The root and the
        // progress bar, in slots 0 and 1, come from tags, which is why only those two have their
        // tags cleared.
        sViewsWithIds.put(2131231393, 2);
        sViewsWithIds.put(2131231046, 3);
    }
    public final android.widget.RelativeLayout rootLayout;

    public long dirtyFlags = -1L;

    public ProgressImageItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private ProgressImageItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ProgressBar) bindings[1]
            , (android.webkit.WebView) bindings[2]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar.setTag(null);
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
        // Only variable id 10 is accepted; a value that is not an Integer fails the cast.
        if (10 == variableId) {
            setProgressValue((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProgressValue(java.lang.Integer progressValue) {
        this.mProgressValue = progressValue;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        // Requests a pass after the flag is raised, so the new value is applied on the next frame
        // rather than at once.
        super.requestRebind();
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
        java.lang.Integer progressValue = this.mProgressValue;
        int progress = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // safeUnbox turns a null Integer into 0, so clearing the value resets the bar to 0
            // instead of throwing.
            progress = androidx.databinding.ViewDataBinding.safeUnbox(progressValue);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.progressBar.setProgress(progress);
        }
    }
}
