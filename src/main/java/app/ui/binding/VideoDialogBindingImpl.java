/*
 * Maps the video call screen's tagged views, two includes and seven views found by id into one
 * binding, and keeps them in step with a dirty-flag mask. Setters mark bits and request a rebind.
 * executeBindings copies and clears the mask, derives texts, drawables and visibilities from the
 * CallViewModel, hands the model and listener to the includes, and flushes both includes in the
 * same pass. Twelve click listeners, attached on a full rebind, all funnel into onItemClick.
 * Several of its cases flip a view model field and call setInfo so the new state reaches the
 * views.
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNSurfaceView;

import app.base.BaseViewModel;
import app.ui.dialog.DialogBuilder;
import app.social.GiftQueryCoroutine;
import app.social.GiftViewModel;
import app.nav.KeyboardUtils;
import app.nav.Nav;
import app.nav.StringUtils;
import app.call2.BaseCallActivity;
import app.call2.CameraSwitchCallback;
import app.call2.CallViewModel;
import app.call2.NoOpAction;
import app.call2.SetupAction;
import app.binding.click.PositionClickListener;
import tech.telbebex.livechat.app.api.chat.Message;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.dialog.VideoDialogActivity;

/**
 * Binds CallViewModel, a BaseCallActivity listener and a VideoDialogActivity onto the video
 * dialog and its two includes. Only info and full rebind change views, the listener feeds the
 * includes, and the activity is read only on clicks.
 */
public class VideoDialogBindingImpl extends VideoDialogBinding implements PositionClickListener.Callback {
    public static final ViewDataBinding.IncludedLayouts includedLayouts;
    public static final SparseIntArray viewIdMap;

    static {
        includedLayouts = new ViewDataBinding.IncludedLayouts(29);
        // At the root view (index 0), the two included layouts are bound into slots 20 and 21 of
        // the 29-slot bindings array; the last array holds their layout resource ids.
        includedLayouts.setIncludes(0, new String[]{"layout_dialog_wait", "layout_dialog_end"}, new int[]{20, 21}, new int[]{2131427419, 2131427418});
        // Places views that are found by id rather than by binding tag into slots 22 to 28, which
        // the constructor casts to the two surfaces, the chronometer, the input field and several
        // containers.
        viewIdMap = new SparseIntArray();
        viewIdMap.put(2131231179, 22);
        viewIdMap.put(2131231080, 23);
        viewIdMap.put(2131231191, 24);
        viewIdMap.put(2131231331, 25);
        viewIdMap.put(2131231073, 26);
        viewIdMap.put(2131231384, 27);
        viewIdMap.put(2131230969, 28);
    }

    // bit 0x2: info, 0x4: listener, 0x8: activity, 0x10: full rebind
    public long mDirtyFlags = -1L;
    /**
     * Included status layout from slot 21; executeBindings gives it the view model and the
     * listener, then flushes it.
     */
    public final DialogStatusBinding statusBinding;
    // views for binding
    public final RelativeLayout mboundView1;
    public final ImageView mboundView10;
    public final ImageView mboundView11;
    public final ImageView mboundView12;
    public final LinearLayout mboundView14;
    public final ImageView mboundView15;
    public final ImageView mboundView16;
    public final ImageView mboundView17;
    public final ImageView mboundView18;
    public final Button mboundView19;
    public final TextView mboundView7;
    public final TextView mboundView8;
    public final LinearLayout mboundView9;
    // OnClickListener
    public final View.OnClickListener mCallback42;
    public final View.OnClickListener mCallback39;
    public final View.OnClickListener mCallback48;
    public final View.OnClickListener mCallback47;
    public final View.OnClickListener mCallback40;
    public final View.OnClickListener mCallback36;
    public final View.OnClickListener mCallback41;
    public final View.OnClickListener mCallback37;
    public final View.OnClickListener mCallback45;
    public final View.OnClickListener mCallback43;
    public final View.OnClickListener mCallback38;
    public final View.OnClickListener mCallback46;

    public VideoDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Passes 29 slots together with the include and id tables, so included and untagged views
        // are filled in as well as tagged ones.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, includedLayouts, viewIdMap));
    }

    private VideoDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count. Each cast picks a slot from the mapped array, and slot
        // 20, an include, goes to the superclass as a VideoDialogBaseBinding.
        super(bindingComponent, root,
                1
                , (ImageView) bindings[5]
                , (EditText) bindings[28]
                , (FrameLayout) bindings[4]
                , (FrameLayout) bindings[3]
                , (ImageView) bindings[6]
                , (LinearLayout) bindings[26]
                , (QNSurfaceView) bindings[23]
                , (ListView) bindings[13]
                , (QNSurfaceView) bindings[22]
                , (RelativeLayout) bindings[2]
                , (RelativeLayout) bindings[0]
                , (RelativeLayout) bindings[24]
                , (Chronometer) bindings[25]
                , (LinearLayout) bindings[27]
                , (VideoDialogBaseBinding) bindings[20]
        );
        this.ivHangUp.setTag(null);
        this.flLocal.setTag(null);
        this.flRemote.setTag(null);
        this.ivAvatar.setTag(null);
        this.lvMessages.setTag(null);
        this.statusBinding = (DialogStatusBinding) bindings[21];
        // setContainedBinding links the status include to this binding as its container.
        setContainedBinding(this.statusBinding);
        this.mboundView1 = (RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (ImageView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (ImageView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (ImageView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView14 = (LinearLayout) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (ImageView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (ImageView) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (ImageView) bindings[17];
        this.mboundView17.setTag(null);
        this.mboundView18 = (ImageView) bindings[18];
        this.mboundView18.setTag(null);
        this.mboundView19 = (Button) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView7 = (TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (LinearLayout) bindings[9];
        this.mboundView9.setTag(null);
        this.rlTop.setTag(null);
        this.rlBottom.setTag(null);
        setRootTag(root);
        // listeners
        mCallback42 = new PositionClickListener(this, 8);
        mCallback39 = new PositionClickListener(this, 4);
        mCallback48 = new PositionClickListener(this, 12);
        mCallback47 = new PositionClickListener(this, 11);
        mCallback40 = new PositionClickListener(this, 5);
        mCallback36 = new PositionClickListener(this, 1);
        mCallback41 = new PositionClickListener(this, 6);
        mCallback37 = new PositionClickListener(this, 2);
        mCallback45 = new PositionClickListener(this, 9);
        mCallback43 = new PositionClickListener(this, 7);
        mCallback38 = new PositionClickListener(this, 3);
        mCallback46 = new PositionClickListener(this, 10);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns 0x10, replacing the initial -1. Both the info mask 0x12 and the listener
            // mask 0x14 contain this bit, so one full rebind covers every view write.
            mDirtyFlags = 0x10L;
        }
        // Both includes are invalidated too, so a full rebind of this screen also refills them
        // when executeBindingsOn runs at the end of executeBindings.
        callEndBinding.invalidateAll();
        statusBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in either include counts, so a clean parent with a dirty include still
        // reports true.
        if (callEndBinding.hasPendingBindings()) {
            return true;
        }
        if (statusBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (2 == variableId) {
            setInfo((CallViewModel) variable);
        }
        else if (1 == variableId) {
            // The listener has no typed setter here; its bit 0x4 makes executeBindings pass it to
            // both includes.
            this.mListener = (BaseCallActivity) variable;
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            notifyPropertyChanged(1);
            super.requestRebind();
        }
        else if (6 == variableId) {
            // Bit 0x8 appears in neither mask tested in executeBindings, so this setter schedules
            // a pass that redraws nothing for it.
            this.mActivity = (VideoDialogActivity) variable;
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(6);
            super.requestRebind();
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setInfo(CallViewModel Info) {
        this.mInfo = Info;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Forwarding the owner puts both includes on the same lifecycle as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        this.callEndBinding.setLifecycleOwner(lifecycleOwner);
        this.statusBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CallViewModel info = mInfo;
        BaseCallActivity listener = mListener;
        String infoBalanceText = null;
        User infoCallUser = null;
        // Nonzero for an info change (0x2) or a full rebind (0x10); a listener or activity change
        // alone skips the model reads.
        long infoDirtyFlags = dirtyFlags & 0x12L;
        String infoCallUserNick;
        boolean infoIsChatHidden;
        Drawable muteDrawable;
        Drawable cameraDrawable;
        boolean infoIsSideBarHidden;
        boolean infoCallStateNotVideo;

        if (infoDirtyFlags != 0) {
            int infoCallState;
            boolean infoIsMuted;
            boolean infoIsCameraOff;
            if (info != null) {
                infoBalanceText = info.balanceText;
                infoCallState = info.callState;
                infoIsSideBarHidden = info.isSideBarHidden;
                infoCallUserNick = info.callUserNick;
                infoIsMuted = info.isMuted;
                infoIsChatHidden = info.isChatHidden;
                infoCallUser = info.callUser;
                infoIsCameraOff = info.isCameraOff;
            }
            else {
                infoCallUser = null;
                infoCallUserNick = null;
                infoIsCameraOff = false;
                infoCallState = 0;
                infoIsSideBarHidden = false;
                infoIsChatHidden = false;
                infoIsMuted = false;
            }
            if (infoDirtyFlags != 0) {
                dirtyFlags |= infoIsMuted ? 0x100L : 0x80L;
            }
            if ((dirtyFlags & 0x12L) != 0) {
                dirtyFlags |= infoIsCameraOff ? 0x40L : 0x20L;
            }

            // Worked values: state 2 gives false; 0 (the null-info default), 1 or any other state
            // gives true. The result drives mboundView1 and rlTop.
            infoCallStateNotVideo = infoCallState != 2;
            // The mute icon is one of two drawables chosen by isMuted and resolved with the
            // context of the view that shows it; the camera icon below is chosen the same way by
            // isCameraOff for mboundView11.
            muteDrawable = AppCompatResources.getDrawable(mboundView16.getContext(), infoIsMuted ? 2131165624 : 2131165625);
            Context context;
            int cameraDrawableId;
            if (infoIsCameraOff) {
                context = mboundView11.getContext();
                cameraDrawableId = 2131165629;
            }
            else {
                context = mboundView11.getContext();
                cameraDrawableId = 2131165630;
            }
            cameraDrawable = AppCompatResources.getDrawable(context, cameraDrawableId);
        }
        else {
            // These are only definite-assignment defaults; the info block below does not run in
            // this branch.
            infoBalanceText = null;
            cameraDrawable = null;
            muteDrawable = null;
            infoCallUserNick = null;
            infoCallStateNotVideo = false;
            infoIsChatHidden = false;
            infoIsSideBarHidden = false;
        }
        // Nonzero for a listener change (0x4) or a full rebind (0x10).
        long listenerDirtyFlags = dirtyFlags & 0x14L;
        // Listener targets stay fixed while the variables change, because onItemClick reads
        // mActivity at click time rather than capturing it here.
        if ((dirtyFlags & 0x10L) != 0) {
            this.ivHangUp.setOnClickListener(mCallback38);
            this.flLocal.setOnClickListener(mCallback37);
            this.flRemote.setOnClickListener(mCallback36);
            this.mboundView10.setOnClickListener(mCallback39);
            this.mboundView11.setOnClickListener(mCallback40);
            this.mboundView12.setOnClickListener(mCallback41);
            this.mboundView14.setOnClickListener(mCallback43);
            this.mboundView15.setOnClickListener(mCallback42);
            this.mboundView16.setOnClickListener(mCallback45);
            this.mboundView17.setOnClickListener(mCallback46);
            this.mboundView18.setOnClickListener(mCallback47);
            this.mboundView19.setOnClickListener(mCallback48);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            AvatarLoader.loadAvatar(this.ivAvatar, infoCallUser);
            ViewVisibility.setVisibility(this.lvMessages, infoIsChatHidden);
            // A null info is passed on to both includes unchanged, so each include sees the same
            // model, or the same null, as the parent views.
            this.statusBinding.setRoomData(info);
            ViewVisibility.setVisibility(this.mboundView1, infoCallStateNotVideo);
            this.mboundView11.setImageDrawable(cameraDrawable);
            ViewVisibility.setVisibility(this.mboundView14, infoIsChatHidden);
            this.mboundView16.setImageDrawable(muteDrawable);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, infoCallUserNick);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, infoBalanceText);
            ViewVisibility.setVisibility(this.mboundView9, infoIsSideBarHidden);
            ViewVisibility.setVisibility(this.rlTop, infoCallStateNotVideo);
            this.callEndBinding.setCallState(info);
        }
        if (listenerDirtyFlags != 0) {
            this.statusBinding.setPresenter(listener);
            this.callEndBinding.setActivity(listener);
        }
        // Flushing the includes last applies, within this same pass, the model and listener just
        // handed to them.
        executeBindingsOn(callEndBinding);
        executeBindingsOn(statusBinding);
    }

    // callback impls
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                // Cases 1 (flRemote) and 2 (flLocal) switch between layouts 0 and 1. Tapping
                // flRemote in mode 1 goes to 0, and tapping flLocal in mode 0 goes to 1. In mode 2
                // neither tap switches, though both still hide the side bar and the input.
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    activity.hideSideBar();
                    activity.showButtonsHideInput();
                    if (activity.layoutMode == 1) {
                        activity.switchVideoLayout(0);
                    }
                }
                break;
            }
            case 2: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    activity.hideSideBar();
                    activity.showButtonsHideInput();
                    if (activity.layoutMode == 0) {
                        activity.switchVideoLayout(1);
                    }
                }
                break;
            }
            case 3: {
                // Hang-up asks for confirmation through the activity, passing false; a null
                // activity ignores the tap.
                BaseCallActivity callActivity = mActivity;
                if (callActivity != null) {
                    callActivity.confirmEndCall(false);
                }
                break;
            }
            case 4: {
                // Needs no activity, so it works even before setVariable supplies one.
                Nav.openRecharge();
                break;
            }
            case 5: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    // The field is flipped before anything reads it. Turning the camera off gives
                    // layout 2 and a muted local video track; turning it back on gives layout 0
                    // and unmuted video. When rtcEngine is null the engine call is skipped, but
                    // the layout and icon still change.
                    activity.getViewModel().isCameraOff = !activity.getViewModel().isCameraOff;
                    if (activity.getViewModel().isCameraOff) {
                        activity.switchVideoLayout(2);
                    }
                    else {
                        activity.switchVideoLayout(0);
                    }
                    QNRTCEngine rtcEngine = activity.rtcEngine;
                    if (rtcEngine != null) {
                        rtcEngine.muteLocalVideo(activity.getViewModel().isCameraOff);
                    }
                    // Writing the field alone marks nothing dirty, so setInfo is needed to set bit
                    // 0x2 and redraw the camera icon; cases 8 and 11 rely on the same step.
                    activity.getBinding().setInfo(activity.getViewModel());
                }
                break;
            }
            case 6: {
                BaseCallActivity callActivity = mActivity;
                if (callActivity != null) {
                    QNRTCEngine rtcEngine = callActivity.rtcEngine;
                    if (rtcEngine != null) {
                        // Without an engine the tap does nothing; each switch hands the engine a
                        // new CameraSwitchCallback.
                        rtcEngine.switchCamera(new CameraSwitchCallback());
                    }
                }
                break;
            }
            case 7: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    // The controls are hidden and the input shown before focus is requested. The
                    // EditText is made focusable first, because requestFocus fails on a view that
                    // cannot take focus, and the keyboard is then shown for that same field.
                    LinearLayout llBtn = activity.getBinding().llControls;
                    llBtn.setVisibility(View.GONE);
                    activity.hideSideBar();
                    LinearLayout viewInput = activity.getBinding().llInput;
                    viewInput.setVisibility(View.VISIBLE);
                    EditText focusableChat = activity.getBinding().etInput;
                    focusableChat.setFocusable(true);
                    EditText touchChat = activity.getBinding().etInput;
                    touchChat.setFocusableInTouchMode(true);
                    activity.getBinding().etInput.requestFocus();
                    EditText keyboardChat = activity.getBinding().etInput;
                    KeyboardUtils.showKeyboard(activity, keyboardChat);
                }
                break;
            }
            case 8: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    activity.showButtonsHideInput();
                    // Shows the buttons first, then flips isChatHidden and rebinds. The keyboard
                    // is hidden only when chat becomes hidden and is left alone when chat is shown
                    // again.
                    activity.getViewModel().isChatHidden = !activity.getViewModel().isChatHidden;
                    activity.getBinding().setInfo(activity.getViewModel());
                    if (activity.getViewModel().isChatHidden) {
                        EditText etChat = activity.getBinding().etInput;
                        KeyboardUtils.hideKeyboard(etChat);
                    }
                }
                break;
            }
            case 9: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    // Delegates the whole mute toggle to the activity.
                    activity.toggleMute();
                }
                break;
            }
            case 10: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    activity.hideSideBar();
                    // Throws if the lateinit giftViewModel was never assigned.
                    GiftViewModel giftViewModel = activity.getGiftViewModel();
                    giftViewModel.launchWithLoading(false, new GiftQueryCoroutine(giftViewModel, null));
                }
                break;
            }
            case 11: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    // Flips isSideBarHidden and rebinds through setInfo so that mboundView9
                    // follows the new value.
                    activity.getViewModel().isSideBarHidden = !activity.getViewModel().isSideBarHidden;
                    activity.getBinding().setInfo(activity.getViewModel());
                }
                break;
            }
            case 12: {
                VideoDialogActivity activity = mActivity;
                if (activity != null) {
                    EditText etChat = activity.getBinding().etInput;
                    String text = etChat.getText().toString();
                    // For example, an empty input ends the click with no dialog and no send.
                    if (StringUtils.isNullOrEmpty(text)) {
                        break;
                    }
                    // A user without enough paper gets a recharge dialog with a cancel button,
                    // nothing is sent, and the typed text stays in the field.
                    if (!activity.getViewModel().currentUser().hasEnoughPaper()) {
                        DialogBuilder dialogBuilder = new DialogBuilder(activity);
                        dialogBuilder.setTitle("充值提醒");
                        dialogBuilder.setMessage("纸条和余额不足，请充值");
                        dialogBuilder.setPositiveButton("去充值", SetupAction.INSTANCE);
                        dialogBuilder.setNegativeButton("取消", NoOpAction.INSTANCE);
                        dialogBuilder.show();
                        break;
                    }
                    // Only after both checks pass is a type 1 message carrying the text sent, the
                    // input cleared and the buttons restored.
                    activity.getViewModel().sendMessage(new Message<>(1, text));
                    activity.getBinding().etInput.setText("");
                    activity.showButtonsHideInput();
                }
                break;
            }
            default:
                break;
        }
    }
}
