/*
 * Abstract data-binding base for a ringing page. It keeps final references to the views it is
 * constructed with and declares setters for an app.call2 CallViewModel and a BaseCallActivity,
 * which concrete subclasses implement. The constructor hands the binding component, root and local
 * field count straight to ViewDataBinding before storing the views. VoiceDialogBaseBinding embeds
 * an instance of this type as its contained waitLayoutBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.ViewDataBinding;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;

/**
 * Base of the layout_dialog_wait include (the ringing page of the dialog call screens): the ring
 * video, the caller's avatar, name and hint, and the cancel, reject and answer buttons.
 */
public abstract class VideoDialogBaseBinding extends ViewDataBinding {
    public final VideoView liverVV;
    public final ImageView avatarView;
    public final TextView nameView;
    public final TextView priceView;
    public final TextView hintView;
    public final LinearLayout cancelButton;
    public final LinearLayout rejectButton;
    public final LinearLayout answerButton;

    /**
     * These public fields have no initializer, so both start null. The abstract setCallState and
     * setActivity are how callers pass values in.
     */
    public CallViewModel mCallState;
    public BaseCallActivity mActivity;

    public VideoDialogBaseBinding(Object bindingComponent, View root, int localFieldCount, VideoView liverVV,
                                  ImageView avatarView, TextView nameView, TextView priceView, TextView hintView,
                                  LinearLayout cancelButton, LinearLayout rejectButton, LinearLayout answerButton) {
        super(bindingComponent, root, localFieldCount);
        this.liverVV = liverVV;
        this.avatarView = avatarView;
        this.nameView = nameView;
        this.priceView = priceView;
        this.hintView = hintView;
        this.cancelButton = cancelButton;
        this.rejectButton = rejectButton;
        this.answerButton = answerButton;
    }

    public abstract void setCallState(CallViewModel callState);

    public abstract void setActivity(BaseCallActivity activity);
}
