/*
 * Abstract data-binding base for the voice dialog screen. It stores the hang-up, mute and speaker
 * ImageViews, the bar holding them, the call Chronometer and the included ringing page. That page
 * has the same VideoDialogBaseBinding type the video dialog uses. The only setter it declares is
 * setCallState.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;
import tech.telbebex.livechat.app.dialog.VoiceDialogActivity;

/**
 * Base of activity_voice_dialog: the three call buttons, the button bar, the call timer and the
 * ringing page include.
 */
public abstract class VoiceDialogBaseBinding extends ViewDataBinding {
    public final ImageView hangUpButton;
    public final ImageView muteButton;
    public final ImageView speakerButton;
    public final LinearLayout buttonBar;
    public final Chronometer timerConnect;
    public final VideoDialogBaseBinding waitLayoutBinding;

    /**
     * All three public fields start null. Of these, only the call state has an abstract setter in
     * this class.
     */
    public CallViewModel mCallState;
    public BaseCallActivity mActivity;
    public VoiceDialogActivity mDialogActivity;

    public VoiceDialogBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageView hangUpButton,
                                  ImageView muteButton, ImageView speakerButton, LinearLayout buttonBar,
                                  Chronometer timerConnect, VideoDialogBaseBinding waitLayoutBinding) {
        super(bindingComponent, root, localFieldCount);
        this.hangUpButton = hangUpButton;
        this.muteButton = muteButton;
        this.speakerButton = speakerButton;
        this.buttonBar = buttonBar;
        this.timerConnect = timerConnect;
        this.waitLayoutBinding = waitLayoutBinding;
        // The ringing page is made a contained binding, so its rebind requests go through this
        // binding.
        setContainedBinding(waitLayoutBinding);
    }

    public abstract void setCallState(CallViewModel callState);
}
