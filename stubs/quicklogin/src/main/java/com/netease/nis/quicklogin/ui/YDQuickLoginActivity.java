// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the sign-in screen (CUCC/CTCC); never started here.
package com.netease.nis.quicklogin.ui;

import android.app.Activity;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.LoginListener;

public class YDQuickLoginActivity extends Activity {
    public UnifyUiConfig d;
    public LoginListener e;
    /** Whether the screen is of the second kind. */
    public boolean i;
}
