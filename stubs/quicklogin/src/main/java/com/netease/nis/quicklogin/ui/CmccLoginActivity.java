// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the CMCC sign-in screen; never started here.
package com.netease.nis.quicklogin.ui;

import android.app.Activity;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;

public class CmccLoginActivity extends Activity {
    public UnifyUiConfig z;
}
