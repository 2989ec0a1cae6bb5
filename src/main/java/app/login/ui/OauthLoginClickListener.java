package app.login.ui;

import android.view.View;
import android.view.ViewGroup;

import com.netease.nis.quicklogin.utils.LoginUiHelper;

/**
 * Forwards a click on oauth_login to the hidden other-login row of the CMCC page: its one child
 * gets the click.
 */
public class OauthLoginClickListener implements View.OnClickListener {

    public final LoginUiHelper uiHelper;
    public final ViewGroup otherLogin;

    public OauthLoginClickListener(LoginUiHelper uiHelper, ViewGroup otherLogin) {
        this.uiHelper = uiHelper;
        this.otherLogin = otherLogin;
    }

    @Override
    public void onClick(View v) {
        // With no child the click is ignored. Only the first child is clicked.
        if (otherLogin.getChildCount() > 0) {
            otherLogin.getChildAt(0).performClick();
        }
    }
}
