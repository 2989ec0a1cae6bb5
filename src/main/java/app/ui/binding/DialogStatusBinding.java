/*
 * Declares the contract for the status include binding, which holds a CallViewModel as room data
 * and a BaseCallActivity presenter; the video dialog binding fills both through these abstract
 * setters during its binding pass.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.call2.BaseCallActivity;
import app.call2.CallViewModel;

public abstract class DialogStatusBinding extends ViewDataBinding {
    public CallViewModel mRoomData;
    public BaseCallActivity mPresenter;

    public DialogStatusBinding(Object bindingComponent, View view, int localFieldCount) {
        super(bindingComponent, view, localFieldCount);
    }

    public abstract void setPresenter(BaseCallActivity baseCallActivity);

    public abstract void setRoomData(CallViewModel dialogViewModel);
}
