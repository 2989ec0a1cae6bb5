/*
 * Binds the voice call screen to an app.call CallViewModel and a CallActivity handler. The
 * constructor maps the layout into eleven slots, attaches click listeners that read the current
 * call and handler when clicked, and calls invalidateAll to schedule the first pass. setCall and
 * setHandler each store a value, set a dirty bit and request a rebind. executeBindings then copies
 * the call into the avatar, the name and both included pages, and hands the handler to those
 * pages. The setters, invalidateAll, hasPendingBindings and executeBindings touch dirtyFlags only
 * while holding the lock on this binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.call.CallActivity;
import app.call.CallViewModel;
import io.agora.rtc.RtcEngine;

/**
 * activity_voice_call (Agora voice call): partner avatar and name, timer, mute, hang-up and
 * speaker buttons, and the ringing and end pages as includes.
 */
public class VoiceCallBinding extends VoiceCallBaseBinding {
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    public static final SparseIntArray sViewsWithIds;

    static {
        // There are eleven slots in all. Both includes sit under the view in slot 0, with their
        // bindings in slots 8 and 9. The one view found by id lands in slot 10, which the
        // constructor passes on as the call timer.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(0, new String[] {"layout_call_wait", "layout_call_end"}, new int[] {8, 9},
                new int[] {2131427417, 2131427416});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(2131231331, 10);
    }

    public final RelativeLayout rootLayout;
    public final RelativeLayout callPanel;
    public final ImageView avatarView;
    public final TextView nameView;
    public final LinearLayout buttonBar;
    public final ImageView hangUpButton;
    public final ImageView speakerButton;
    public final ItemHandlerBinding endPage;
    public CallViewModel mCall;
    public CallActivity mHandler;
    /**
     * Bit 0x1 marks a changed call, 0x2 a changed handler and 0x4 a full rebind. The initial -1 is
     * replaced at the end of the constructor, when invalidateAll sets it to 0x4.
     */
    public long dirtyFlags = -1L;

    public VoiceCallBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private VoiceCallBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[5], (Chronometer) bindings[10],
                (CallWaitBinding) bindings[8]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.callPanel = (RelativeLayout) bindings[1];
        this.avatarView = (ImageView) bindings[2];
        this.nameView = (TextView) bindings[3];
        this.buttonBar = (LinearLayout) bindings[4];
        this.hangUpButton = (ImageView) bindings[6];
        this.speakerButton = (ImageView) bindings[7];
        this.endPage = (ItemHandlerBinding) bindings[9];
        setContainedBinding(this.endPage);
        // Slots 0 to 7 hold the plain views found by tag. Their tags are cleared once mapping is
        // done, and setRootTag then links the root back to this binding.
        for (int i = 0; i < 8; i++) {
            ((View) bindings[i]).setTag(null);
        }
        setRootTag(root);
        // The listeners read mHandler and mCall at click time, so they follow later setter calls.
        // Until a handler is set, clicks do nothing.
        this.muteButton.setOnClickListener(v -> { if (mHandler != null) mHandler.toggleMute(); });
        this.hangUpButton.setOnClickListener(v -> { if (mHandler != null) mHandler.requestEndCall(false); });
        // Flips the call's isSpeakerOn and sends the new value to the handler's RtcEngine. With no
        // engine the flag still flips; a missing call or handler makes the click a no-op.
        this.speakerButton.setOnClickListener(v -> {
            if (mHandler == null || mCall == null) return;
            mCall.isSpeakerOn = !mCall.isSpeakerOn;
            RtcEngine rtcEngine = mHandler.rtcEngine;
            if (rtcEngine != null) rtcEngine.setEnableSpeakerphone(mCall.isSpeakerOn);
        });
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs. 0x4 alone matches both masks in executeBindings, so
            // any pending 0x1 or 0x2 bit is covered.
            dirtyFlags = 0x4L;
        }
        this.waitPage.invalidateAll();
        this.endPage.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) return true;
        }
        return waitPage.hasPendingBindings() || endPage.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 6 and 1 both reach setHandler. Any id other than 2, 6 or 1 returns false, meaning
        // the variable was not taken.
        if (2 == variableId) {
            setCall((CallViewModel) variable);
        } else if (6 == variableId || 1 == variableId) {
            setHandler((CallActivity) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setCall(CallViewModel call) {
        this.mCall = call;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setHandler(CallActivity handler) {
        this.mHandler = handler;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        // The flags are read and cleared under the lock. A setter that runs during this pass sets
        // a fresh bit, and its requestRebind schedules another pass.
        synchronized (this) {
            dirty = dirtyFlags;
            dirtyFlags = 0;
        }
        CallViewModel call = mCall;
        // 0x5 means call or full rebind; 0x6 means handler or full rebind. Example: after
        // setHandler alone dirty is 0x2, so only the second block runs; after invalidateAll it is
        // 0x4 and both run. A null call skips this block and leaves the avatar, name and pages as
        // they were.
        if ((dirty & 0x5L) != 0 && call != null) {
            AvatarLoader.loadAvatar(this.avatarView, call.remoteUser);
            TextViewBindingAdapter.setText(this.nameView, call.callUserNickname);
            this.waitPage.setCall(call);
            this.endPage.setItem(call);
        }
        if ((dirty & 0x6L) != 0) {
            this.waitPage.setHandler(mHandler);
            this.endPage.setListener(mHandler);
        }
        // The included pages run on every pass, whatever the bits, so their own pending changes
        // are applied too.
        executeBindingsOn(waitPage);
        executeBindingsOn(endPage);
    }
}
