/*
 * Fills the voice call dialog from a CallViewModel: the avatar, nickname, balance and formatted
 * price, the mute and speaker icons, and whether the wait panel shows. It passes the same state
 * and the activity on to two included layouts and runs their bindings at the end of each pass. The
 * setters raise bits 0x2 (call state), 0x4 (dialog activity) and 0x8 (activity), and invalidateAll
 * sets 0x10. executeBindings clears these bits under the lock and updates the views according to
 * which bits were set. Button clicks come back through onItemClick with the position fixed at
 * construction.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.qiniu.droid.rtc.QNRTCEngine;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;
import app.binding.click.PositionClickListener;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.app.AppData;
import tech.telbebex.livechat.app.dialog.VoiceDialogActivity;

/**
 * Binds the voice call dialog to a CallViewModel and two activity variables. It also receives
 * its own button clicks through PositionClickListener, which reports the position number given at
 * construction.
 */
public class VoiceDialogBinding extends VoiceDialogBaseBinding implements PositionClickListener.Callback {
    
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    
    public static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(
                13);
        // Thirteen slots. Slot 0 includes the wait and end layouts, and their bindings go into
        // slots 9 and 10.
        sIncludes.setIncludes(0, new String[] {"layout_dialog_wait", "layout_dialog_end"}, new int[] {9, 10}, new int[] {2131427419, 2131427418});
        sViewsWithIds = new SparseIntArray();
        // Two views without binding tags are found by id into slots 11 and 12.
        sViewsWithIds.put(2131231079, 11);
        sViewsWithIds.put(2131231330, 12);
    }

    /**
     * Starts at -1; the constructor's invalidateAll then replaces it with 0x10, the bit that
     * attaches the button listeners.
     */
    public long dirtyFlags = -1L;

    public final RelativeLayout dialogRoot;
    public final DialogStatusBinding endDialogBinding;
    public final RelativeLayout waitDialogRoot;
    public final ImageView avatarView;
    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView durationView;

    public final View.OnClickListener speakerClickListener;

    public final View.OnClickListener muteClickListener;

    public final View.OnClickListener hangUpClickListener;

    public VoiceDialogBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    private VoiceDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 7, 6, 8, 11, 12 and 9 go to the base class. The three buttons cleared just below
        // are among them.
        super(bindingComponent, root, 1
                , (ImageView) bindings[7]
                , (ImageView) bindings[6]
                , (ImageView) bindings[8]
                , (LinearLayout) bindings[11]
                , (Chronometer) bindings[12]
                , (VideoDialogBaseBinding) bindings[9]
                );
        this.hangUpButton.setTag(null);

        this.muteButton.setTag(null);

        this.speakerButton.setTag(null);

        this.dialogRoot = (RelativeLayout) bindings[0];
        this.dialogRoot.setTag(null);

        this.endDialogBinding = (DialogStatusBinding) bindings[10];
        // Makes the end layout's binding part of this one, so the included binding's rebind
        // requests go through this binding.
        setContainedBinding(this.endDialogBinding);
        this.waitDialogRoot = (RelativeLayout) bindings[1];
        this.waitDialogRoot.setTag(null);

        this.avatarView = (ImageView) bindings[2];
        this.avatarView.setTag(null);

        this.titleView = (TextView) bindings[3];
        this.titleView.setTag(null);

        this.subtitleView = (TextView) bindings[4];
        this.subtitleView.setTag(null);

        this.durationView = (TextView) bindings[5];
        this.durationView.setTag(null);

        setRootTag(root);
        // listeners
        this.speakerClickListener = new PositionClickListener(this, 3);
        // Each position selects one case in onItemClick. These listener objects are final and are
        // attached in executeBindings.
        this.muteClickListener = new PositionClickListener(this, 1);
        this.hangUpClickListener = new PositionClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x10L;
        }
        // Invalidates both included bindings as well, so a full invalidate redraws the whole
        // dialog.
        this.waitLayoutBinding.invalidateAll();
        endDialogBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in either included binding counts as pending work here.
        if (waitLayoutBinding.hasPendingBindings()) {
            return true;
        }
        if (endDialogBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setCallState((CallViewModel) variable);
        }
        else if (6 == variableId) {
            // The dialog activity is only stored and flagged; onItemClick reads it when a button
            // is clicked.
            this.mDialogActivity = (VoiceDialogActivity) variable;
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            notifyPropertyChanged(6);
            super.requestRebind();
        }
        else if (1 == variableId) {
            // Bit 0x8 makes the next pass hand this activity to both included layouts.
            this.mActivity = (BaseCallActivity) variable;
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(1);
            super.requestRebind();
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCallState(CallViewModel callState) {
        this.mCallState = callState;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The lifecycle owner is passed to both included bindings so they share this binding's
        // owner.
        this.waitLayoutBinding.setLifecycleOwner(lifecycleOwner);
        endDialogBinding.setLifecycleOwner(lifecycleOwner);
    }

    // no observable fields are registered by this binding
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        CallViewModel callState = mCallState;
        BaseCallActivity activity = mActivity;
        String priceText = null;
        Drawable muteButtonDrawable = null;
        // The call state values are recomputed when bit 0x2 is set or on a full invalidate (0x10).
        long callStateDirty = dirtyFlags & 0x12L;
        String balanceText;
        User callUser;
        String callUserNick;
        Drawable speakerButtonDrawable;
        boolean waitDialogGone;
        if (callStateDirty != 0L) {
            boolean isSpeakerOn;
            boolean isMuted;
            int callStateValue;
            if (callState != null) {
                callUserNick = callState.callUserNick;
                isSpeakerOn = callState.isSpeakerOn;
                balanceText = callState.balanceText;
                isMuted = callState.isMuted;
                callStateValue = callState.callState;
                // The price is formatted only for a non-null state; otherwise priceText keeps its
                // initial null.
                priceText = AppData.formatPrice(callState.price);
                callUser = callState.callUser;
            } else {
                callUserNick = null;
                callUser = null;
                balanceText = null;
                isSpeakerOn = false;
                isMuted = false;
                callStateValue = 0;
            }
            if (callStateDirty != 0L) {
                dirtyFlags |= isSpeakerOn ? 0x40L : 0x20L;
            }
            if ((dirtyFlags & 0x12L) != 0L) {
                dirtyFlags |= isMuted ? 0x100L : 0x80L;
            }
            // The speaker button image follows isSpeakerOn, the flag that position 3 flips. The
            // mute button image follows isMuted.
            speakerButtonDrawable = AppCompatResources.getDrawable(this.speakerButton.getContext(), isSpeakerOn ? 2131165635 : 2131165634);
            muteButtonDrawable = AppCompatResources.getDrawable(this.muteButton.getContext(), isMuted ? 2131165632 : 2131165633);
            // The wait panel flag is false only when the call state value is 2. For example, a
            // null state gives value 0, so the flag is true.
            waitDialogGone = callStateValue != 2;
        } else {
            callUserNick = null;
            callUser = null;
            speakerButtonDrawable = null;
            balanceText = null;
            priceText = null;
            waitDialogGone = false;
        }
        // The activity is passed to the included layouts on bit 0x8 or on a full invalidate
        // (0x10).
        long activityDirty = 0x18L & dirtyFlags;
        // Listeners are attached only on a full invalidate, which the constructor triggers; the
        // listener objects never change after construction.
        if ((dirtyFlags & 0x10L) != 0) {
            this.hangUpButton.setOnClickListener(hangUpClickListener);
            this.muteButton.setOnClickListener(muteClickListener);
            this.speakerButton.setOnClickListener(speakerClickListener);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.muteButton.setImageDrawable(muteButtonDrawable);
            this.speakerButton.setImageDrawable(speakerButtonDrawable);
            // Both included bindings receive the same CallViewModel reference, including when it
            // is null.
            this.endDialogBinding.setRoomData(callState);
            ViewVisibility.setVisibility(this.waitDialogRoot, waitDialogGone);
            AvatarLoader.loadAvatar(this.avatarView, callUser);
            TextViewBindingAdapter.setText(this.titleView, callUserNick);
            TextViewBindingAdapter.setText(this.subtitleView, balanceText);
            TextViewBindingAdapter.setText(this.durationView, priceText);
            this.waitLayoutBinding.setCallState(callState);
        }
        if (activityDirty != 0) {
            this.endDialogBinding.setPresenter(activity);
            this.waitLayoutBinding.setActivity(activity);
        }
        // Included bindings run on every pass, even when no bit was set here, so their own pending
        // changes are applied.
        executeBindingsOn(waitLayoutBinding);
        executeBindingsOn(endDialogBinding);
    }

    @Override
    public final void onItemClick(int index, View data) {
        switch(index) {
        case 1: {
            BaseCallActivity dialogActivity = mDialogActivity;
            if (dialogActivity != null) {
                // Mute is handled by the activity's toggleMute; this binding does not change any
                // state here.
                dialogActivity.toggleMute();
            }
            break;
        }
        case 3: {
            // Flips isSpeakerOn and uses the new value both as the default audio route and as the
            // current speakerphone state. Each engine read is null-checked separately. Setting the
            // call state again marks bit 0x2 on that binding, so the speaker icon is redrawn.
            VoiceDialogActivity dialogActivity = mDialogActivity;
            if (dialogActivity != null) {
                dialogActivity.getViewModel().isSpeakerOn = !dialogActivity.getViewModel().isSpeakerOn;
                QNRTCEngine rtcEngine = dialogActivity.rtcEngine;
                if (rtcEngine != null) {
                    rtcEngine.setDefaultAudioRouteToSpeakerphone(dialogActivity.getViewModel().isSpeakerOn);
                }
                QNRTCEngine rtcEngine1 = dialogActivity.rtcEngine;
                if (rtcEngine1 != null) {
                    rtcEngine1.setSpeakerphoneOn(dialogActivity.getViewModel().isSpeakerOn);
                }
                dialogActivity.getBinding().setCallState(dialogActivity.getViewModel());
            }
            break;
        }
        case 2: {
            BaseCallActivity dialogActivity = mDialogActivity;
            if (dialogActivity != null) {
                // The hang-up button asks the activity to confirm ending the call, passing false.
                dialogActivity.confirmEndCall(false);
            }
            break;
        }
        }
    }
}
