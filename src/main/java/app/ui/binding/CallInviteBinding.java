/*
 * Binds the call-waiting dialog to a CallViewModel and a BaseCallActivity through the
 * ViewDataBinding dirty-flag cycle. setCallState and setActivity store the variable, set a bit and
 * request a rebind; executeBindings later takes and clears the flags and refreshes the views. The
 * three buttons are wired once in the constructor and read mActivity or mCallState at click time,
 * so they follow whatever was set last. Only a call-state change or invalidateAll refreshes the
 * views; setting the activity alone changes nothing on screen.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;
import app.chat.event.EventDispatcher;
import tech.telbebex.livechat.app.api.chat.Message;

/**
 * layout_dialog_wait: shown while the call rings (call state 1). The caller sees cancel, the callee
 * reject and answer; the buttons run the activity's cancel, reject and accept.
 */
public class CallInviteBinding extends VideoDialogBaseBinding {
    public final RelativeLayout rootLayout;
    public final LinearLayout buttonRow;
    /**
     * Bits are 0x1 for call state, 0x2 for activity and 0x4 for a full refresh. The initial -1
     * marks everything dirty until the constructor's invalidateAll replaces it with 0x4.
     */
    public long dirtyFlags = -1L;

    public CallInviteBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects 11 entries from the layout by binding index; the private
        // constructor casts them by position.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, null));
    }

    private CallInviteBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indices 1, 3 to 6 and 8 to 10 go to the base class in its constructor's order; 0 and 7
        // are kept here.
        super(bindingComponent, root, 0, (VideoView) bindings[1], (ImageView) bindings[3], (TextView) bindings[4],
                (TextView) bindings[5], (TextView) bindings[6], (LinearLayout) bindings[8],
                (LinearLayout) bindings[9], (LinearLayout) bindings[10]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.buttonRow = (LinearLayout) bindings[7];
        // Clears the tag of every mapped view; slots that hold no view are skipped.
        for (int i = 0; i < bindings.length; i++) {
            if (bindings[i] instanceof View) ((View) bindings[i]).setTag(null);
        }
        setRootTag(root);
        // Cancel and reject read mActivity when clicked, so a click before setActivity does
        // nothing.
        this.cancelButton.setOnClickListener(v -> { if (mActivity != null) mActivity.cancelCall(); });
        this.rejectButton.setOnClickListener(v -> { if (mActivity != null) mActivity.rejectCall(); });
        // Answering needs only mCallState, not the activity; see accept.
        this.answerButton.setOnClickListener(v -> accept());
        invalidateAll();
    }

    /**
     * 101: call accepted, sent from the call's receiver back to its sender; this side moves on itself.
     */
    private void accept() {
        // Reads the bound call once; returns without sending while no call state or call is
        // present.
        CallViewModel call = mCallState;
        if (call == null || call.getCall() == null) return;
        Message<Object> message = new Message<>(101, call.getCallId());
        message.setSenderId(call.getCall().getReceiverId());
        message.setReceiverId(call.getCall().getSenderId());
        EventDispatcher.sendWebSocket(message);
        // The price text is refreshed right after the send, without waiting for any reply.
        call.updatePriceText();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags instead of OR-ing them in: 0x4 alone is enough, because
            // executeBindings refreshes on 0x4 as on 0x1.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit is set, including right after construction.
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 2 and 1 match the ids the setters pass to notifyPropertyChanged; any other id
        // returns false. A value of the wrong type makes the cast throw.
        if (2 == variableId) {
            setCallState((CallViewModel) variable);
        } else if (1 == variableId) {
            setActivity((BaseCallActivity) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setCallState(CallViewModel callState) {
        this.mCallState = callState;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Notifies observers that variable 2 changed; requestRebind then schedules
        // executeBindings.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setActivity(BaseCallActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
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
            // Takes and clears the flags under the lock, so a setter arriving during the refresh
            // sets a new bit and causes another pass.
            dirty = dirtyFlags;
            dirtyFlags = 0;
        }
        CallViewModel call = mCallState;
        // 0x5 selects a call-state change (0x1) or a full refresh (0x4); with no call bound, the
        // views keep their previous content.
        if ((dirty & 0x5L) != 0 && call != null) {
            // Passes true to the root for any call state other than 1, and false for state 1.
            boolean ringing = call.callState == 1;
            ViewVisibility.setVisibility(this.rootLayout, !ringing);
            AvatarLoader.loadAvatar(this.avatarView, call.callUser);
            TextViewBindingAdapter.setText(this.nameView, call.callUserNick);
            TextViewBindingAdapter.setText(this.priceView, call.getPriceText());
            TextViewBindingAdapter.setText(this.hintView, call.getTipText());
            // Cancel gets getIncoming(), while reject and answer get its negation, so one flag
            // splits the buttons into these two groups.
            ViewVisibility.setVisibility(this.cancelButton, call.getIncoming());
            ViewVisibility.setVisibility(this.rejectButton, !call.getIncoming());
            ViewVisibility.setVisibility(this.answerButton, !call.getIncoming());
        }
    }
}
