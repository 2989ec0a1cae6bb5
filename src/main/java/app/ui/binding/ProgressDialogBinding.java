/*
 * Shows an UpgradeProgress as a percentage label, a downloaded/total label and a progress bar.
 * setProgressState stores the state and raises bit 0x1, and invalidateAll sets bit 0x2.
 * executeBindings takes and clears the flags under the lock; if either bit was set, it computes
 * the three values and writes all of them to the views.
 */
package app.ui.binding;

import android.view.View;

public class ProgressDialogBinding extends ProgressBarBinding {

    public final android.widget.RelativeLayout rootLayout;
    public final android.widget.TextView percentText;
    public final android.widget.TextView sizeText;

    public long dirtyFlags = -1L;

    public ProgressDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // Four slots, all filled from the layout's tags: no included layouts and no id map are
        // used.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, null));
    }
    private ProgressDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[1]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.percentText = (android.widget.TextView) bindings[2];
        this.percentText.setTag(null);
        this.sizeText = (android.widget.TextView) bindings[3];
        this.sizeText.setTag(null);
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
        // Variable id 11 is the only id accepted; any other returns false.
        if (11 == variableId) {
            setProgressState((app.welcome.UpgradeProgress) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProgressState(app.welcome.UpgradeProgress progressState) {
        // The state is stored before the flag is raised, so the scheduled pass reads it.
        this.mViewModel = progressState;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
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
        app.welcome.UpgradeProgress viewModel = this.mViewModel;
        java.lang.String percentLabel = null;
        int percent = 0;
        java.lang.String sizeLabel = null;

        if ((dirtyFlags & 0x3L) != 0) {
            // With a null state, both texts are set to null and the bar goes to 0.
            // A failed download reports a totalSize of zero: its texts stay null and the bar 0.
            if (viewModel != null && viewModel.getTotalSize() != 0) {
                // Multiplies before dividing so the result is a whole percentage. For example, 512
                // of 2048 bytes gives 51200 / 2048 = 25, shown as "25%".
                percentLabel = ((int) (viewModel.getDownloadedBytes() * 100 / viewModel.getTotalSize())) + ("%");
                // Uses the same formula as the label but keeps an int for the bar, so the bar and
                // the label show the same whole number. For example, 3 of 4 bytes gives 300 / 4 =
                // 75.
                percent = (int) ((viewModel.getDownloadedBytes() * 100) / viewModel.getTotalSize());
                // The raw counts joined by a slash, for example "512/2048".
                sizeLabel = viewModel.getDownloadedBytes() + ("/") + viewModel.getTotalSize();
            }
        }
        // All three views are written together, so a null state or a zero total clears both texts
        // and resets the bar to 0.
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.percentText, percentLabel);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sizeText, sizeLabel);
            this.progressBar.setProgress(percent);
        }
    }
}
