/*
 * Binds the call-end dialog to a CallViewModel (room data) and a BaseCallActivity (presenter),
 * using the same dirty-flag cycle as CallInviteBinding. The setters store the value, mark a bit
 * and request a rebind; executeBindings clears the flags and fills the views. The report and close
 * listeners are set once and read mRoomData, mPresenter and AppData at click time. Only a
 * room-data change or invalidateAll refreshes the views.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;
import tech.telbebex.livechat.app.app.AppData;

/**
 * layout_dialog_end: shown once the call ended (call state 3) with the partner, the duration and
 * the spending or earnings. Report opens the page's report form; close finishes the screen.
 */
public class UserReportBinding extends DialogStatusBinding {
    public final RelativeLayout rootLayout;
    public final TextView reportButton;
    public final ImageView avatarView;
    public final TextView nameView;
    public final TextView durationView;
    public final TextView earningsView;
    public final LinearLayout closeButton;
    /**
     * The initial -1 keeps every bit set until invalidateAll, at the end of construction, replaces
     * it with 0x4.
     */
    public long dirtyFlags = -1L;

    public UserReportBinding(DataBindingComponent bindingComponent, View root) {
        // Seven views are mapped, at indices 0 to 6, and cast in that order below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, null));
    }

    private UserReportBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.reportButton = (TextView) bindings[1];
        this.avatarView = (ImageView) bindings[2];
        this.nameView = (TextView) bindings[3];
        this.durationView = (TextView) bindings[4];
        this.earningsView = (TextView) bindings[5];
        this.closeButton = (LinearLayout) bindings[6];
        // Starts at 1 because slot 0, the root layout, has its tag cleared separately. Every slot
        // is cast to View, so each index must hold a view.
        for (int i = 1; i < bindings.length; i++) {
            ((View) bindings[i]).setTag(null);
        }
        this.rootLayout.setTag(null);
        setRootTag(root);
        this.reportButton.setOnClickListener(v -> {
            // Room data, its call user and the JS bridge must all be present, or the click does
            // nothing; the partner's id goes to web.openReport.
            if (mRoomData != null && mRoomData.callUser != null && AppData.INSTANCE.getQtJs() != null) {
                AppData.INSTANCE.getQtJs().runJs("web.openReport", mRoomData.callUser.getId(), null);
            }
        });
        // Close does nothing until a presenter has been set.
        this.closeButton.setOnClickListener(v -> { if (mPresenter != null) mPresenter.finish(); });
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 alone marks a full refresh; 0x1 is room data and 0x2 is the presenter.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids match CallInviteBinding: 2 for the CallViewModel and 1 for the activity; any other
        // id returns false.
        if (2 == variableId) {
            setRoomData((CallViewModel) variable);
        } else if (1 == variableId) {
            setPresenter((BaseCallActivity) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setPresenter(BaseCallActivity presenter) {
        this.mPresenter = presenter;
        synchronized (this) {
            // The presenter bit is set, but executeBindings ignores it, because the views depend
            // only on room data.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setRoomData(CallViewModel roomData) {
        this.mRoomData = roomData;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        synchronized (this) {
            // Takes and clears the flags under the lock, so changes made during the refresh
            // schedule a new pass.
            dirty = dirtyFlags;
            dirtyFlags = 0;
        }
        CallViewModel call = mRoomData;
        // 0x5 selects a room-data change or a full refresh; with null room data, the views keep
        // what they showed.
        if ((dirty & 0x5L) != 0 && call != null) {
            // Passes true for every call state except 3, and false only when the state is 3.
            ViewVisibility.setVisibility(this.rootLayout, call.callState != 3);
            AvatarLoader.loadAvatar(this.avatarView, call.callUser);
            TextViewBindingAdapter.setText(this.nameView, call.callUserNick);
            // Duration and earnings arrive as ready-made text from the view model.
            TextViewBindingAdapter.setText(this.durationView, call.getDuration());
            TextViewBindingAdapter.setText(this.earningsView, call.getEarningsText());
        }
    }
}
