/*
 * Base for the upgrade progress layout: it holds the progress bar and the last UpgradeProgress. It
 * also inflates that layout through the data binding library.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingUtil;

import app.welcome.UpgradeProgress;
import tech.telbebex.livechat.app.R;

public abstract class ProgressBarBinding extends androidx.databinding.ViewDataBinding {
    public UpgradeProgress mViewModel;
    public final android.widget.ProgressBar progressBar;

    public ProgressBarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ProgressBar progressBar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
    }

    public abstract void setProgressState(UpgradeProgress progressState);

    public static ProgressBarBinding inflate(android.view.LayoutInflater inflater) {
        // Inflates R.layout.layout_upgrade with no parent and without attaching it, using the
        // default binding component. The cast succeeds only if that layout's binding class extends
        // ProgressBarBinding.
        return (ProgressBarBinding) inflateInternal(inflater, R.layout.layout_upgrade, null, false, DataBindingUtil.getDefaultComponent());
    }

}
