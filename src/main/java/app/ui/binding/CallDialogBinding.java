/*
 * Binds a CallViewModel and a CallActivity handler onto an eleven-view call-waiting layout and
 * sends its three click targets back to the handler. Setters record a dirty bit and request a
 * rebind. executeBindings then copies those bits, pushes call fields into texts, the avatar and
 * visibilities when the call changed or a full rebind is pending, and attaches the click listeners
 * only on a full rebind. The handler never touches views. onItemClick reads it at click time to
 * cancel, reject or accept, and accepting may stop at a VIP or recharge dialog before any message
 * is sent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;

import app.call.BuyVipDialog;
import app.call.CallActivity;
import app.call.CallMessageAction;
import app.call.CallViewModel;
import app.call.DismissAction;
import app.call.OpenAccountAction;
import app.ui.dialog.DialogBuilder;
import app.chat.event.EventDispatcher;
import app.binding.click.PositionClickListener;
import tech.telbebex.livechat.app.api.ApiLogger;
import tech.telbebex.livechat.app.api.call.Call;
import tech.telbebex.livechat.app.api.chat.Message;
import tech.telbebex.livechat.app.api.user.User;
import tech.telbebex.livechat.app.app.AppData;

public class CallDialogBinding extends CallWaitBinding implements PositionClickListener.Callback {

    // bit 0x1: handler, bit 0x2: call, bit 0x4: full rebind
    public long mDirtyFlags = -1L;
    // views for binding
    public final RelativeLayout mboundView0;
    public final LinearLayout mboundView10;
    public final LinearLayout mboundView2;
    public final ImageView mboundView3;
    public final TextView mboundView4;
    public final TextView mboundView5;
    public final RelativeLayout mboundView7;
    public final LinearLayout mboundView8;
    public final LinearLayout mboundView9;
    // OnClickListener
    public final View.OnClickListener mCallback6;
    public final View.OnClickListener mCallback5;
    public final View.OnClickListener mCallback4;

    public CallDialogBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects the 11 tagged views under root into an array whose indexes the
        // private constructor casts; no include table or id map is passed, so only tagged views
        // are found.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, null));
    }

    private CallDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 6 becomes tvWaitHint and slot 1 becomes vvVideoPreview in the superclass; the 0 is
        // the count of observed local fields, which is why onFieldChange never has anything to
        // handle.
        super(bindingComponent, root, 0, (TextView) bindings[6], (VideoView) bindings[1]);
        this.tvWaitHint.setTag(null);
        this.vvVideoPreview.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (LinearLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView7 = (RelativeLayout) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (LinearLayout) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (LinearLayout) bindings[9];
        this.mboundView9.setTag(null);
        // setRootTag ties this binding to root so the data binding library can later find the
        // binding from the root view.
        setRootTag(root);
        // listeners
        mCallback6 = new PositionClickListener(this, 2);
        mCallback5 = new PositionClickListener(this, 3);
        mCallback4 = new PositionClickListener(this, 1);
        // Marks a full rebind so the first executeBindings pass both fills the views and attaches
        // the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, replacing the -1 the field starts with; 0x4 already covers
            // every view write, because executeBindings tests call changes with the mask 0x6 and
            // listener attachment with 0x4.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True whenever any bit is set, including when only the handler bit 0x1 is set, even
            // though that bit changes no view.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Variable id 6 is the handler and id 2 is the call; any other id is refused by returning
        // false.
        if (6 == variableId) {
            setHandler((CallActivity) variable);
        }
        else if (2 == variableId) {
            setCall((CallViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setHandler(CallActivity Handler) {
        this.handler = Handler;
        synchronized (this) {
            // The bit is set under the same monitor that executeBindings uses to read and clear
            // mDirtyFlags, so the two cannot interleave on the flag word.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setCall(CallViewModel Call) {
        this.call = Call;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        // notifyPropertyChanged(2) reports the call variable change to observers of this binding,
        // and requestRebind schedules executeBindings.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to act on.
        return false;
    }

    @Override
    public void executeBindings() {
        // Flags are copied and cleared under the lock before this.call is read. A setter running
        // during this pass sets its bit again and schedules another rebind rather than being lost.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CallViewModel call = this.call;
        String callPrice = null;
        boolean callVideoUrlEmpty = false;
        // Nonzero when the call changed (0x2) or a full rebind is pending (0x4); for example flags
        // of only 0x1 give 0 and skip every view write.
        long callDirtyFlags = dirtyFlags & 0x6L;
        String callCallUserNickname;
        User callRemoteUser;
        String callPromptText;
        boolean callCallStateNotIdle;
        boolean notCallIncoming;
        boolean callIncoming;

        if (callDirtyFlags != 0) {
            int callCallState;
            String callVideoUrl;
            // A null call binds null texts, state 0 and incoming false.
            if (call != null) {
                callCallUserNickname = call.callUserNickname;
                callCallState = call.callState;
                callIncoming = call.isIncoming;
                callPrice = AppData.formatPrice(call.price);
                callRemoteUser = call.remoteUser;
                callVideoUrl = call.videoUrl;
                callPromptText = call.promptText;
            }
            else {
                callPromptText = null;
                callCallUserNickname = null;
                callPrice = null;
                callRemoteUser = null;
                callVideoUrl = null;
                callCallState = 0;
                callIncoming = false;
            }

            // Worked values: state 1 gives false; state 0 (the null-call default) or any other
            // state gives true. The result drives mboundView0, mboundView2 and mboundView7.
            callCallStateNotIdle = true;
            if (callCallState == 1) {
                callCallStateNotIdle = false;
            }
            notCallIncoming = !callIncoming;
            // A null videoUrl leaves callVideoUrlEmpty false, the same as a non-empty URL; only an
            // empty string gives true.
            if (callVideoUrl != null) {
                callVideoUrlEmpty = callVideoUrl.isEmpty();
            }
        }
        else {
            // These defaults only satisfy Java's definite-assignment rule; the view block below is
            // skipped in this branch, so they are never shown.
            callPromptText = null;
            callCallUserNickname = null;
            callRemoteUser = null;
            notCallIncoming = false;
            callIncoming = false;
            callCallStateNotIdle = false;
        }
        if (callDirtyFlags != 0) {
            // tvWaitHint shows the price formatted by AppData, or null when the call is null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvWaitHint, callPrice);
            ViewVisibility.setVisibility(this.vvVideoPreview, callVideoUrlEmpty);
            ViewVisibility.setVisibility(this.mboundView0, callCallStateNotIdle);
            // mboundView10 and mboundView9 follow not-incoming, while mboundView8 follows incoming.
            // The callee therefore gets the accept and reject targets and the caller gets cancel.
            ViewVisibility.setVisibility(this.mboundView10, notCallIncoming);
            ViewVisibility.setVisibility(this.mboundView2, callCallStateNotIdle);
            AvatarLoader.loadAvatar(this.mboundView3, callRemoteUser);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, callCallUserNickname);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, callPromptText);
            ViewVisibility.setVisibility(this.mboundView7, callCallStateNotIdle);
            ViewVisibility.setVisibility(this.mboundView8, callIncoming);
            ViewVisibility.setVisibility(this.mboundView9, notCallIncoming);
        }
        // Listeners are attached only on a full rebind: mboundView10 runs id 3, mboundView8 runs
        // id 1 and mboundView9 runs id 2 in onItemClick.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView10.setOnClickListener(mCallback5);
            this.mboundView8.setOnClickListener(mCallback4);
            this.mboundView9.setOnClickListener(mCallback6);
        }
    }

    // callback impls
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                // The handler is read when the click arrives, so a click before setHandler, or
                // with a null handler, does nothing.
                CallActivity handler = this.handler;
                if (handler != null) {
                    handler.cancelCall();
                }
                break;
            }
            case 3: {
                CallActivity handler = this.handler;
                if (handler != null) {
                    // Logs the call id and the sender id of currentCall; currentCall must be
                    // non-null here, since it is dereferenced without a check.
                    ApiLogger logger = ApiLogger.INSTANCE;
                    StringBuilder builder = new StringBuilder("接听通话 callId:")
                            .append(((CallViewModel) handler.getViewModel()).callId).append(" senderId:");
                    Call call = ((CallViewModel) handler.getViewModel()).currentCall;
                    logger.info(builder.append(call.getSenderId()).toString());
                    User currentUser = AppData.INSTANCE.getCurrentUser();
                    // When the current user is flagged to see the VIP offer, the dialog is shown
                    // and stored on the handler, and this click does not accept the call.
                    if (currentUser.getShowBuyVip()) {
                        BuyVipDialog buyVipDialog = new BuyVipDialog(handler);
                        buyVipDialog.setConfirmButton("确定", new OpenAccountAction(handler));
                        buyVipDialog.setCancelButton("取消", new DismissAction(handler));
                        buyVipDialog.show();
                        handler.setBuyVipDialog(buyVipDialog);
                    }
                    else {
                        Call currentCall = ((CallViewModel) handler.getViewModel()).currentCall;
                        User receiver = currentCall.getReceiver();
                        // Only a receiver with gender 2 gets a balance check. For example, buyCoin
                        // 50 against a price of 60 shows the recharge dialog and returns without
                        // accepting, while buyCoin 60 passes because the test is strictly less
                        // than.
                        if (receiver.getGender() == 2) {
                            Call receiverCall = ((CallViewModel) handler.getViewModel()).currentCall;
                            User callReceiver = receiverCall.getReceiver();
                            int buyCoin = callReceiver.getBuyCoin();
                            Call priceCall = ((CallViewModel) handler.getViewModel()).currentCall;
                            if (buyCoin < priceCall.getPrice()) {
                                DialogBuilder dialogBuilder = new DialogBuilder(handler);
                                dialogBuilder.setTitle("充值提醒");
                                dialogBuilder.setMessage("余额不足，请充值");
                                dialogBuilder.setPositiveButton("去充值", new CallMessageAction(handler));
                                dialogBuilder.show();
                                return;
                            }
                        }

                        // 101: call accepted
                        Message message = new Message<>(101, Long.valueOf(((CallViewModel) handler.getViewModel()).callId));
                        Call senderCall = ((CallViewModel) handler.getViewModel()).currentCall;
                        // Sender and receiver are swapped relative to currentCall: the message
                        // goes from the call's receiver back to the call's sender.
                        message.setSenderId(senderCall.getReceiverId());
                        Call receiverIdCall = ((CallViewModel) handler.getViewModel()).currentCall;
                        message.setReceiverId(receiverIdCall.getSenderId());
                        // The price text is refreshed only after the accept message has been
                        // handed to EventDispatcher.
                        EventDispatcher.sendWebSocket(message);
                        ((CallViewModel) handler.getViewModel()).refreshPriceText();
                    }
                }
                break;
            }
            case 2: {
                CallActivity handler = this.handler;
                if (handler != null) {
                    handler.rejectCall();
                }
                break;
            }
        }
    }
}
