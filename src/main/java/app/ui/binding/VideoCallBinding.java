/*
 * Binds the video call screen. The constructor maps 26 views with two includes, wires twelve click
 * listeners and forces a full rebind that cascades into the wait and end includes. setCall and
 * setVariable record changes as bits in mDirtyFlags. executeBindings takes a snapshot of those
 * bits, derives text, icons and visibilities from the CallViewModel, hands call and handler down
 * to the includes and then runs their pending bindings. Every button routes through onItemClick by
 * a numeric id, which acts on the VideoCallActivity and often writes a flag on its view model and
 * calls setCall again so the views catch up.
 */
package app.ui.binding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.faceunity.FURenderer;
import com.faceunity.utils.CameraUtils;

import io.agora.capture.video.camera.CameraVideoManager;
import io.agora.rtc.RtcEngine;

import app.binding.click.PositionClickListener;
import app.binding.click.PositionClickListener.Callback;
import app.call.CallActivity;
import app.call.CallViewModel;
import app.nav.KeyboardUtils;
import app.nav.Nav;
import app.social.GiftQueryCoroutine;
import app.social.GiftViewModel;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.call.VideoCallActivity;
import tech.telbebex.livechat.app.R;

public class VideoCallBinding extends CallActivityBinding implements Callback {
    /**
     * The include table has room for 26 bindings, matching the count passed to mapBindings.
     */
    public static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(26);

    public static final SparseIntArray sViewsWithIds;

    static {
        // Both includes hang off binding slot 0 and are placed at slots 19 and 20, which the
        // constructor casts to CallWaitBinding and ItemHandlerBinding.
        sIncludes.setIncludes(0, new String[]{"layout_call_wait", "layout_call_end"}, new int[]{19, 20}, new int[]{2131427417, 2131427416});
        sViewsWithIds = new SparseIntArray();
        // Views found by id land at slots 21 to 25; the constructor hands them to the base as
        // rlVideoMiddle, chronoDuration, llBtn, viewInput and etChat.
        sViewsWithIds.put(2131231191, 21);
        sViewsWithIds.put(2131231331, 22);
        sViewsWithIds.put(2131231073, 23);
        sViewsWithIds.put(2131231384, 24);
        sViewsWithIds.put(2131230969, 25);
    }

    public final LinearLayout llSideBar;
    public final ImageView ivRecharge;
    public final ImageView ivMore;
    public final ImageView ivGift;
    public final ImageView ivSwitchCamera;
    public final ImageView ivHideChat;
    public final ImageView ivCameraOff;
    public final ImageView ivBeauty;
    public final LinearLayout llChat;
    public final RelativeLayout rlRoot;
    public final TextView tvBalance;
    public final TextView tvName;
    public final ItemHandlerBinding callEndBinding;
    public final View.OnClickListener onClickMore;
    public final View.OnClickListener onClickSwitchCamera;
    public final View.OnClickListener onClickLocalVideo;
    public final View.OnClickListener onClickSend;
    public final View.OnClickListener onClickBeauty;
    public final View.OnClickListener onClickCameraOff;
    public final View.OnClickListener onClickRemoteVideo;
    public final View.OnClickListener onClickHideChat;
    public final View.OnClickListener onClickRecharge;
    public final View.OnClickListener onClickGift;
    public final View.OnClickListener onClickChat;
    public final View.OnClickListener onClickHangUp;
    public long mDirtyFlags;

    public final Button btnSend;

    public VideoCallBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a 26-slot array using the include and id tables built in the static
        // block.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }

    // the views are mapped once, before the super constructor runs
    private VideoCallBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order and parameter order differ: bindings[0] becomes rlTop, slot 2 is the remote
        // frame and slot 3 the local one, and the wait include at 19 goes last; a wrong index
        // binds the wrong view or fails the cast.
        super(bindingComponent, root, 1, (ImageView) bindings[4], (EditText) bindings[25], (FrameLayout) bindings[3], (FrameLayout) bindings[2], (ImageView) bindings[5], (LinearLayout) bindings[23], (ListView) bindings[12], (RelativeLayout) bindings[0], (RelativeLayout) bindings[21], (Chronometer) bindings[22], (LinearLayout) bindings[24], (CallWaitBinding) bindings[19]);
        // invalidateAll() at the end of the constructor replaces this with bit 16 alone.
        this.mDirtyFlags = -1L;
        // Only views mapped by tag have their tags cleared here; the id-mapped views from slots 21
        // to 25 keep theirs.
        this.ivHangUp.setTag(null);
        this.flVideoLocal.setTag(null);
        this.flVideoRemote.setTag(null);
        this.ivAvatar.setTag(null);
        this.lvMessages.setTag(null);
        this.callEndBinding = (ItemHandlerBinding) bindings[20];
        // The end include is linked back to this binding only when present.
        setContainedBinding(this.callEndBinding);

        this.rlRoot = (RelativeLayout) bindings[1];
        this.rlRoot.setTag(null);
        this.ivCameraOff = (ImageView) bindings[10];
        this.ivCameraOff.setTag(null);
        this.ivSwitchCamera = (ImageView) bindings[11];
        this.ivSwitchCamera.setTag(null);
        this.llChat = (LinearLayout) bindings[13];
        this.llChat.setTag(null);
        this.ivHideChat = (ImageView) bindings[14];
        this.ivHideChat.setTag(null);
        this.ivBeauty = (ImageView) bindings[15];
        this.ivBeauty.setTag(null);
        this.ivGift = (ImageView) bindings[16];
        this.ivGift.setTag(null);
        this.ivMore = (ImageView) bindings[17];
        this.ivMore.setTag(null);
        this.btnSend = (Button) bindings[18];
        this.btnSend.setTag(null);
        this.tvName = (TextView) bindings[6];
        this.tvName.setTag(null);
        this.tvBalance = (TextView) bindings[7];
        this.tvBalance.setTag(null);
        this.llSideBar = (LinearLayout) bindings[8];
        this.llSideBar.setTag(null);
        this.ivRecharge = (ImageView) bindings[9];
        this.ivRecharge.setTag(null);
        this.rlTop.setTag(null);
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        // Each listener carries the id that onItemClick switches on: 1 remote video, 2 local
        // video, 3 hang up, 4 recharge, 5 camera off, 6 switch camera, 7 chat, 8 hide chat, 9
        // beauty, 10 gift, 11 more, 12 send.
        this.onClickMore = new PositionClickListener(this, 11);
        this.onClickSwitchCamera = new PositionClickListener(this, 6);
        this.onClickLocalVideo = new PositionClickListener(this, 2);
        this.onClickSend = new PositionClickListener(this, 12);
        this.onClickBeauty = new PositionClickListener(this, 9);
        this.onClickCameraOff = new PositionClickListener(this, 5);
        this.onClickRemoteVideo = new PositionClickListener(this, 1);
        this.onClickHideChat = new PositionClickListener(this, 8);
        this.onClickRecharge = new PositionClickListener(this, 4);
        this.onClickGift = new PositionClickListener(this, 10);
        this.onClickChat = new PositionClickListener(this, 7);
        this.onClickHangUp = new PositionClickListener(this, 3);
        // invalidateAll has to run last because it calls into layoutCallWait and callEndBinding,
        // which are assigned only above.
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taking the snapshot under the lock means a concurrent setter's bit is either
            // included in this pass or left for the next one.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        // call and handler are read once into locals, so one pass uses a single pair even if a
        // setter replaces the fields meanwhile.
        CallViewModel call = this.call;
        CallActivity handler = this.handler;
        String balanceText = null;
        User remoteUser = null;
        // 0x10 requests a full rebind, 0x2 marks a changed call, 0x4 a changed handler
        long callDirty = 18L & dirtyFlags;
        String callUserNickname;
        boolean isChatHidden;
        Drawable beautyIcon;
        Drawable cameraOffIcon;
        boolean isSideBarHidden;
        boolean rootVisible;
        if (callDirty != 0) {
            int callState;
            boolean isMuted;
            boolean isSpeakerOn;
            // A null call falls back to null text and avatar user, callState 0 and every flag
            // false.
            if (call != null) {
                balanceText = call.balanceText;
                callState = call.callState;
                isSideBarHidden = call.isSideBarHidden;
                callUserNickname = call.callUserNickname;
                isMuted = call.isMuted;
                isChatHidden = call.isChatHidden;
                remoteUser = call.remoteUser;
                isSpeakerOn = call.isSpeakerOn;
            } else {
                remoteUser = null;
                callUserNickname = null;
                isSpeakerOn = false;
                callState = 0;
                isSideBarHidden = false;
                isChatHidden = false;
                isMuted = false;
            }

            if (callDirty != 0) {
                if (isMuted) dirtyFlags |= 256L;
                else dirtyFlags |= 128L;
            }

            if ((dirtyFlags & 18L) != 0) {
                if (isSpeakerOn) dirtyFlags |= 64L;
                else dirtyFlags |= 32L;
            }

            // Only callState 2 hides rlRoot; state 3 keeps it visible, and so does a null call,
            // since it gives state 0.
            rootVisible = callState != 2;
            Context ivBeautyContext = this.ivBeauty.getContext();
            // The beauty icon follows isMuted and the camera-off icon follows isSpeakerOn.
            // Each picks one of two drawables.
            beautyIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ivBeautyContext, isMuted ? R.drawable.ic_call_toggle_on : R.drawable.ic_call_toggle_off);
            // Both icons are loaded through AppCompatResources from each view's own context, so a
            // dirty call reloads both drawables even when the flags did not change.
            if (isSpeakerOn) {
                Context ivCameraOffContext = this.ivCameraOff.getContext();
                cameraOffIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ivCameraOffContext, R.drawable.ic_call_switch_on);
            } else {
                Context ivCameraOffContext = this.ivCameraOff.getContext();
                cameraOffIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ivCameraOffContext, R.drawable.ic_call_switch_off);
            }
        } else {
            // When only the handler or activity bit is set, these defaults are never applied,
            // because the view updates below are guarded by the same mask of 18.
            cameraOffIcon = null;
            beautyIcon = null;
            callUserNickname = null;
            rootVisible = false;
            isChatHidden = false;
            isSideBarHidden = false;
        }

        // Mask 20 is bit 16 or bit 4, so a full rebind also pushes the handler into the includes;
        // activity bit 8 needs no work here because onItemClick reads activity when a click
        // arrives.
        long handlerDirty = 20L & dirtyFlags;
        // Listeners are attached only on a full rebind, which in this code comes from
        // invalidateAll.
        if ((dirtyFlags & 16L) != 0) {
            this.ivHangUp.setOnClickListener(this.onClickHangUp);
            this.flVideoLocal.setOnClickListener(this.onClickLocalVideo);
            this.flVideoRemote.setOnClickListener(this.onClickRemoteVideo);
            this.ivCameraOff.setOnClickListener(this.onClickCameraOff);
            this.ivSwitchCamera.setOnClickListener(this.onClickSwitchCamera);
            this.llChat.setOnClickListener(this.onClickChat);
            this.ivHideChat.setOnClickListener(this.onClickHideChat);
            this.ivBeauty.setOnClickListener(this.onClickBeauty);
            this.ivGift.setOnClickListener(this.onClickGift);
            this.ivMore.setOnClickListener(this.onClickMore);
            this.btnSend.setOnClickListener(this.onClickSend);
            this.ivRecharge.setOnClickListener(this.onClickRecharge);
        }

        // Both includes receive the same call object, the end binding through setItem and the wait
        // binding through setCall, and each marks its own dirty bits.
        if ((dirtyFlags & 18L) != 0) {
            AvatarLoader.loadAvatar(this.ivAvatar, remoteUser);
            ViewVisibility.setVisibility(this.lvMessages, isChatHidden);
            this.callEndBinding.setItem(call);
            ViewVisibility.setVisibility(this.rlRoot, rootVisible);
            this.ivCameraOff.setImageDrawable(cameraOffIcon);
            ViewVisibility.setVisibility(this.llChat, isChatHidden);
            this.ivBeauty.setImageDrawable(beautyIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvName, callUserNickname);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvBalance, balanceText);
            ViewVisibility.setVisibility(this.llSideBar, isSideBarHidden);
            this.layoutCallWait.setCall(call);
        }

        if (handlerDirty != 0) {
            this.callEndBinding.setListener(handler);
            this.layoutCallWait.setHandler(handler);
        }

        // The includes run after the parent so they bind with the call and handler just pushed in;
        // otherwise their setters would only schedule a later rebind.
        executeBindingsOn(this.layoutCallWait);
        executeBindingsOn(this.callEndBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) return true;
        }

        // The screen counts as pending while either include still has unbound changes, even if
        // this binding's own bits are clear.
        if (this.layoutCallWait.hasPendingBindings()) return true;
        if (this.callEndBinding.hasPendingBindings()) return true;
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Resets to the full-rebind bit and cascades to both includes before requestRebind().
            this.mDirtyFlags = 16L;
        }

        // The includes are invalidated first, so their flags are already set when this binding's
        // rebind calls executeBindingsOn on them.
        this.layoutCallWait.invalidateAll();
        this.callEndBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        // The lifecycle owner is forwarded to both includes so all three bindings use the same
        // owner.
        this.layoutCallWait.setLifecycleOwner(owner);
        this.callEndBinding.setLifecycleOwner(owner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean handled;
        // Variable ids: 2 is the call, 1 the handler (bit 4) and 6 the activity (bit 8); any other
        // id returns false.
        if (2 == variableId) {
            this.setCall((CallViewModel) variable);
            handled = true;
        } else if (1 == variableId) {
            this.handler = (CallActivity) variable;
            synchronized (this) {
                this.mDirtyFlags |= 4L;
            }

            notifyPropertyChanged(1);
            super.requestRebind();
            handled = true;
        } else if (6 != variableId) {
            handled = false;
        } else {
            this.activity = (VideoCallActivity) variable;
            synchronized (this) {
                this.mDirtyFlags |= 8L;
            }

            notifyPropertyChanged(6);
            super.requestRebind();
            handled = true;
        }

        return handled;
    }

    @Override
    public void setCall(CallViewModel call) {
        this.call = call;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }

        // Bit 2 makes the next pass recompute every call-driven view and push the call into both
        // includes.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        // Each case reads the activity field at click time and does nothing when it is null,
        // except recharge, which needs no activity.
        switch (sourceId) {
            case 1: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.refreshButtons();
                    activity.resetInputBar();
                    // Tapping the remote video goes from layout mode 1 to 0, and tapping the local
                    // video goes from 0 to 1; any other mode is left as it is.
                    if (activity.layoutMode == 1)
                        activity.switchLayout(0);
                }
                break;
            }
            case 2: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.refreshButtons();
                    activity.resetInputBar();
                    if (activity.layoutMode == 0)
                        activity.switchLayout(1);
                }
                break;
            }
            case 3: {
                CallActivity callActivity = this.activity;
                if (callActivity != null) {
                    callActivity.requestEndCall(false);
                }
                break;
            }
            case 4:
                Nav.openRecharge();
                break;
            case 5: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    // Flips isSpeakerOn, picks layout 2 when it becomes true and 0 otherwise,
                    // mutes the local video stream to match, and calls setCall so the camera-off
                    // icon is redrawn.
                    activity.getViewModel().isSpeakerOn = !activity.getViewModel().isSpeakerOn;
                    if (activity.getViewModel().isSpeakerOn) {
                        activity.switchLayout(2);
                    } else {
                        activity.switchLayout(0);
                    }
                    RtcEngine rtcEngine = activity.rtcEngine;
                    if (rtcEngine != null) {
                        rtcEngine.muteLocalVideoStream(activity.getViewModel().isSpeakerOn);
                    }
                    activity.getBinding().setCall(activity.getViewModel());
                }
                break;
            }
            case 6: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    // With a face renderer, the camera is switched through cameraManager and
                    // cameraIndex flips between 0 and 1 (0 becomes 1, 1 becomes 0); the renderer
                    // then gets the new index and its orientation. Without a renderer, the RTC
                    // engine switches the camera itself.
                    if (activity.furenderer != null) {
                        CameraVideoManager cameraManager = activity.cameraManager;
                        if (cameraManager != null) cameraManager.switchCamera();
                        int cameraIndex = 1 - activity.cameraIndex;
                        activity.cameraIndex = cameraIndex;
                        FURenderer renderer = activity.furenderer;
                        if (renderer != null) {
                            renderer.onCameraChange(cameraIndex, CameraUtils.getCameraOrientation(cameraIndex));
                        }
                    } else {
                        RtcEngine rtcEngine = activity.rtcEngine;
                        if (rtcEngine != null) {
                            rtcEngine.switchCamera();
                        }
                    }
                }
                break;
            }
            case 7: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    LinearLayout llBtn = activity.getBinding().llBtn;
                    // 8 and 0 are View.GONE and View.VISIBLE: the button row is hidden and the
                    // input row shown, then etChat is made focusable, given focus and given the
                    // soft keyboard, in that order.
                    llBtn.setVisibility(8);
                    activity.refreshButtons();
                    LinearLayout viewInput = activity.getBinding().viewInput;
                    viewInput.setVisibility(0);
                    EditText etChat = activity.getBinding().etChat;
                    etChat.setFocusable(true);
                    etChat = activity.getBinding().etChat;
                    etChat.setFocusableInTouchMode(true);
                    activity.getBinding().etChat.requestFocus();
                    etChat = activity.getBinding().etChat;
                    KeyboardUtils.showKeyboard(activity, etChat);
                }
                break;
            }
            case 8: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.resetInputBar();
                    // Toggles isChatHidden and rebinds. The keyboard is hidden only when the flag
                    // ends up true.
                    activity.getViewModel().isChatHidden = !activity.getViewModel().isChatHidden;
                    activity.getBinding().setCall(activity.getViewModel());
                    if (activity.getViewModel().isChatHidden) {
                        EditText etChat = activity.getBinding().etChat;
                        KeyboardUtils.hideKeyboard(etChat);
                    }
                }
                break;
            }
            case 9: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.doBeauty();
                }
                break;
            }
            case 10: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.refreshButtons();
                    // Throws if the lateinit giftViewModel was never assigned. The query runs only
                    // after refreshButtons.
                    GiftViewModel giftViewModel = activity.getGiftViewModel();
                    giftViewModel.launchWithLoading(false, new GiftQueryCoroutine(giftViewModel, null));
                }
                break;
            }
            case 11: {
                VideoCallActivity activity = this.activity;
                // Toggles isSideBarHidden and rebinds the call so llSideBar's visibility follows it.
                if (activity != null) {
                    activity.getViewModel().isSideBarHidden = !activity.getViewModel().isSideBarHidden;
                    activity.getBinding().setCall(activity.getViewModel());
                }
                break;
            }
            case 12: {
                VideoCallActivity activity = this.activity;
                if (activity != null) {
                    activity.sendChatMessage();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field changes never trigger a rebind here; views update only through setCall,
        // setVariable and invalidateAll.
        return false;
    }
}
