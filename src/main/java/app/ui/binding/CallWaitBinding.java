/*
 * Declares the wait include's binding: a hint text and a video preview view assigned once in the
 * constructor, plus handler and call slots whose setters subclasses implement; VideoCallBinding
 * pushes both values in during its executeBindings.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.ViewDataBinding;

import app.call.CallActivity;
import app.call.CallViewModel;

public abstract class CallWaitBinding extends ViewDataBinding {

    public final TextView tvWaitHint;

    public final VideoView vvVideoPreview;

    public CallActivity handler;
    public CallViewModel call;

    public CallWaitBinding(Object _bindingComponent, View _root, int _localFieldCount,
                           TextView tvWaitHint, VideoView vvVideoPreview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvWaitHint = tvWaitHint;
        this.vvVideoPreview = vvVideoPreview;
    }

    public abstract void setHandler(CallActivity handler);

    public abstract void setCall(CallViewModel call);
}
