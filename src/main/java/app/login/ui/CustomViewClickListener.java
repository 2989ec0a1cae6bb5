/*
 * Forwards a click to the holder's callback c, passing the clicked view's context and the holder's
 * field a. When c is null the click is ignored.
 */
package app.login.ui;

import android.view.View;

import com.netease.nis.quicklogin.utils.LoginUiHelper;

public class CustomViewClickListener implements View.OnClickListener {

    public final LoginUiHelper.d viewHolder;

    public CustomViewClickListener(LoginUiHelper.d viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        if (viewHolder.c != null) {
            viewHolder.c.onClick(v.getContext(), viewHolder.a);
        }
    }
}
