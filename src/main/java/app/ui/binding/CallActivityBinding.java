/*
 * Holds the views and variables shared by call screens built on data binding. A concrete subclass
 * maps its layout and passes each view to this constructor, which stores them in final fields and
 * registers the wait include as a contained binding when one is given. The activity, call and
 * handler fields are plain public slots that subclasses fill and read. setCall is left to
 * subclasses to implement.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import app.call.CallActivity;
import app.call.CallViewModel;
import tech.telbebex.livechat.app.call.VideoCallActivity;

public abstract class CallActivityBinding extends ViewDataBinding {

    public final ImageView ivHangUp;
    public final EditText etChat;
    public final FrameLayout flVideoLocal;
    public final FrameLayout flVideoRemote;
    public final ImageView ivAvatar;
    public final LinearLayout llBtn;
    public final ListView lvMessages;
    public final LinearLayout viewInput;
    public final CallWaitBinding layoutCallWait;
    public VideoCallActivity activity;
    public CallViewModel call;
    public CallActivity handler;
    public final RelativeLayout rlTop;
    public final RelativeLayout rlVideoMiddle;
    public final Chronometer chronoDuration;

    /**
     * Arguments follow this parameter order, not the field order.
     */
    public CallActivityBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivHangUp, EditText etChat, FrameLayout flVideoLocal, FrameLayout flVideoRemote, ImageView ivAvatar, LinearLayout llBtn, ListView lvMessages, RelativeLayout rlTop, RelativeLayout rlVideoMiddle, Chronometer chronoDuration, LinearLayout viewInput, CallWaitBinding layoutCallWait) {
        // The view fields are assigned only after this call returns, so they are still null while
        // ViewDataBinding's own constructor runs.
        super(_bindingComponent, _root, _localFieldCount);
        this.ivHangUp = ivHangUp;
        this.etChat = etChat;
        this.flVideoLocal = flVideoLocal;
        this.flVideoRemote = flVideoRemote;
        this.ivAvatar = ivAvatar;
        this.llBtn = llBtn;
        this.lvMessages = lvMessages;
        this.rlTop = rlTop;
        this.rlVideoMiddle = rlVideoMiddle;
        this.chronoDuration = chronoDuration;
        this.viewInput = viewInput;
        this.layoutCallWait = layoutCallWait;
        // A layout without the wait include passes null. Otherwise the include stores this binding
        // as its containing binding.
        if (layoutCallWait != null) {
            setContainedBinding(layoutCallWait);
        }
    }

    /**
     * Implementations decide how the model is stored and which dirty bit it sets; VideoCallBinding
     * stores it, sets bit 2 and requests a rebind.
     */
    public abstract void setCall(CallViewModel call);
}
