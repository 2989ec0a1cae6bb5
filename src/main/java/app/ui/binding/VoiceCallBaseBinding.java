/*
 * Abstract data-binding base for the voice call screen. It holds the mute button, the call
 * Chronometer and the included CallWaitBinding, and declares setCall and setHandler, which
 * VoiceCallBinding implements.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import app.call.CallActivity;
import app.call.CallViewModel;

/**
 * Base of activity_voice_call: mute button, call timer and the ringing page include.
 */
public abstract class VoiceCallBaseBinding extends ViewDataBinding {
    public final ImageView muteButton;
    public final Chronometer timerConnect;
    public final CallWaitBinding waitPage;

    public VoiceCallBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageView muteButton,
                                Chronometer timerConnect, CallWaitBinding waitPage) {
        super(bindingComponent, root, localFieldCount);
        this.muteButton = muteButton;
        this.timerConnect = timerConnect;
        this.waitPage = waitPage;
        // Registering waitPage as a contained binding routes its rebind requests through this
        // binding.
        setContainedBinding(waitPage);
    }

    public abstract void setCall(CallViewModel call);

    public abstract void setHandler(CallActivity handler);
}
