/*
 * Binds one remote-user row of a call. The constructor maps seven views from the root, wires two
 * position click listeners and marks everything dirty. The item and listener setters OR a bit into
 * mDirtyFlags and request a rebind. executeBindings later takes a snapshot of the bits and clears
 * them, copies nickname, bill, duration and avatar from the item into the views, and attaches the
 * click listeners on a full rebind. Clicks return through onItemClick, which releases resources
 * and finishes the listener activity; for the report button it also asks the JavaScript bridge to
 * run web.openReport with the remote user's id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.binding.click.PositionClickListener;
import app.binding.click.PositionClickListener.Callback;
import app.call.CallActivity;
import app.call.CallViewModel;
import app.welcome.JsBridge2;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.app.AppData;

public class CallUserItemBinding extends ItemHandlerBinding implements Callback {
    public final ImageView ivUserAvatar;
    public final LinearLayout llClose;
    public final RelativeLayout rlUser;
    public final TextView tvUserName;
    public final TextView tvReport;
    public final TextView tvDuration;
    public final TextView tvBill;
    public final View.OnClickListener onClickClose;
    public final View.OnClickListener onClickReport;
    public long mDirtyFlags;

    public CallUserItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings collects seven views into an array, with no include table and no id map; the
        // slot order decides which cast in the private constructor each view receives.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, null));
    }

    // the views are mapped before the super constructor runs
    private CallUserItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // invalidateAll() at the end of the constructor overwrites this, leaving only the full-rebind bit 4.
        this.mDirtyFlags = -1L;
        this.rlUser = (RelativeLayout) bindings[0];
        this.rlUser.setTag(null);
        this.tvReport = (TextView) bindings[1];
        this.tvReport.setTag(null);
        this.ivUserAvatar = (ImageView) bindings[2];
        this.ivUserAvatar.setTag(null);
        this.tvUserName = (TextView) bindings[3];
        this.tvUserName.setTag(null);
        this.tvDuration = (TextView) bindings[4];
        this.tvDuration.setTag(null);
        this.tvBill = (TextView) bindings[5];
        this.tvBill.setTag(null);
        this.llClose = (LinearLayout) bindings[6];
        this.llClose.setTag(null);
        // Stores this binding on the root under the dataBinding tag id, the key used to look the
        // binding up again from its root view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        // The numbers are the ids handed back to onItemClick: 2 for the close button, 1 for the
        // report button.
        this.onClickClose = new PositionClickListener(this, 2);
        this.onClickReport = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        boolean rlUserVisible;
        String userNickname;
        String billText;
        String durationText;
        User user;
        synchronized (this) {
            // Reading and clearing under the lock means a setter running during binding either
            // lands before the snapshot or leaves its bit for the next pass, so no change is lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        long itemDirty;
        rlUserVisible = false;
        userNickname = null;
        billText = null;
        durationText = null;
        user = null;
        int callState = 0;
        // Mask 6 selects bit 2 (item set) and bit 4 (full rebind); bit 1 from setListener is left
        // out because the listener is read only when a click arrives.
        itemDirty = 6 & dirtyFlags;
        if (itemDirty != 0) {
            CallViewModel item = this.item;
            if (item != null) {
                userNickname = item.callUserNickname;
                billText = item.billText;
                callState = item.callState;
                durationText = item.durationText;
                user = item.remoteUser;
            }

            // With no item, callState stays 0 and the row shows; only a callState of exactly 3
            // hides it, e.g. 3 gives false and 2 gives true.
            rlUserVisible = callState != 3;
        }

        if (itemDirty != 0) {
            ViewVisibility.setVisibility(this.rlUser, rlUserVisible);
            AvatarLoader.loadAvatar(this.ivUserAvatar, user);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvUserName, userNickname);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDuration, durationText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvBill, billText);
        }

        // Click listeners are attached only on a full rebind; the listener objects are final and
        // read the current listener at click time, so later setListener calls need no reattach.
        if ((dirtyFlags & 4L) != 0) {
            this.tvReport.setOnClickListener(this.onClickReport);
            this.llClose.setOnClickListener(this.onClickClose);
        }

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts as pending, including the 4 that invalidateAll leaves before the
            // first pass.
            if (this.mDirtyFlags != 0L) return true;
            else return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }

        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Variable id 6 is the listener and 2 the item; any other id returns false so the caller
        // knows it was not handled.
        if (6 == variableId) {
            this.setListener((CallActivity) variable);
        } else {
            if (2 != variableId) return false;

            this.setItem((CallViewModel) variable);
        }

        return true;
    }

    @Override
    public void setItem(CallViewModel item) {
        this.item = item;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }

        // notifyPropertyChanged(2) tells observers of this binding that the item changed, and
        // requestRebind schedules executeBindings, which will see bit 2.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setListener(CallActivity listener) {
        this.listener = listener;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }

        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        switch (sourceId) {
            case 1:
                // The report path releases the activity's resources and finishes it before the
                // bridge call; the reported id comes from the remote user on the activity's view
                // model, not from this row's item.
                CallActivity reportListener = this.listener;
                if (reportListener != null) {
                    reportListener.releaseResources();
                    reportListener.finish();
                    // When AppData has no bridge the activity still finishes, and only the runJs
                    // call is skipped.
                    JsBridge2 qtJs = AppData.INSTANCE.getQtJs();
                    if (qtJs != null) {
                        User user = ((CallViewModel) reportListener.getViewModel()).remoteUser;
                        String id = user.getId();
                        qtJs.runJs("web.openReport", id, null);
                    }
                }
                break;
            case 2:
                CallActivity finishListener = this.listener;
                if (finishListener != null) {
                    finishListener.releaseResources();
                    finishListener.finish();
                }
        }

    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never mark bindings dirty; only the
        // setters and invalidateAll do.
        return false;
    }
}
