/*
 * Declares the view holder for a video dialog screen. The constructor stores each view passed in
 * by a concrete subclass in a final field and registers the end-of-call include when one is given.
 * It uses the CallViewModel and BaseCallActivity types from the call2 package rather than those
 * from the call package used by the other bindings. Apart from setInfo, which subclasses
 * implement, its variable slots have no setters here.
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

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;
import tech.telbebex.livechat.app.dialog.VideoDialogActivity;

public abstract class VideoDialogBinding extends ViewDataBinding {

    public final ImageView ivHangUp;

    public final EditText etInput;

    public final FrameLayout flLocal;

    public final FrameLayout flRemote;

    public final ImageView ivAvatar;

    public final LinearLayout llControls;

    public final com.qiniu.droid.rtc.QNSurfaceView surfaceLocal;

    public final com.qiniu.droid.rtc.QNSurfaceView surfaceRemote;

    public final ListView lvMessages;

    public final RelativeLayout rlTop;

    public final RelativeLayout rlBottom;

    public final RelativeLayout rlCenter;

    public final Chronometer chronoDuration;

    public final LinearLayout llInput;

    public final VideoDialogBaseBinding callEndBinding;

    /**
     * The m-prefixed slots and the unprefixed ones below are separate fields; writing one does not
     * change the other.
     */
    public CallViewModel mInfo;
    public BaseCallActivity mListener;
    public VideoDialogActivity mActivity;

    public BaseCallActivity listener;

    public CallViewModel info;

    public VideoDialogActivity activity;

    /**
     * The parameters put lvMessages before surfaceRemote while the fields list surfaceRemote
     * first, so callers must pass views in parameter order.
     */
    public VideoDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
                              ImageView ivHangUp, EditText etInput, FrameLayout flLocal, FrameLayout flRemote,
                              ImageView ivAvatar, LinearLayout llControls,
                              com.qiniu.droid.rtc.QNSurfaceView surfaceLocal, ListView lvMessages,
                              com.qiniu.droid.rtc.QNSurfaceView surfaceRemote, RelativeLayout rlTop,
                              RelativeLayout rlBottom, RelativeLayout rlCenter,
                              Chronometer chronoDuration, LinearLayout llInput,
                              VideoDialogBaseBinding callEndBinding) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ivHangUp = ivHangUp;
        this.etInput = etInput;
        this.flLocal = flLocal;
        this.flRemote = flRemote;
        this.ivAvatar = ivAvatar;
        this.llControls = llControls;
        this.surfaceLocal = surfaceLocal;
        this.lvMessages = lvMessages;
        this.surfaceRemote = surfaceRemote;
        this.rlTop = rlTop;
        this.rlBottom = rlBottom;
        this.rlCenter = rlCenter;
        this.chronoDuration = chronoDuration;
        this.llInput = llInput;
        this.callEndBinding = callEndBinding;
        // The end-of-call include may be null. When present, it stores this binding as its
        // containing binding.
        if (callEndBinding != null) {
            setContainedBinding(callEndBinding);
        }
    }

    /**
     * Subclasses supply how a new CallViewModel is stored and rebound.
     */
    public abstract void setInfo(CallViewModel info);
}
