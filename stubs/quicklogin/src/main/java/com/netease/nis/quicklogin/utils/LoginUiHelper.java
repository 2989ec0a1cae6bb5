// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the sign-in screen's helper, whose state the in-tree screen callbacks read; its own layout steps do nothing, as no screen is shown here.
package com.netease.nis.quicklogin.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.CustomViewListener;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.ui.CmccLoginActivity;
import com.netease.nis.quicklogin.ui.YDQuickLoginActivity;
import com.netease.nis.quicklogin.view.PlayerView;

import java.lang.ref.WeakReference;

import app.login.ui.ResourceHelper;
import timber.log.Timber;

public class LoginUiHelper {
    public Context b;
    public UnifyUiConfig c;
    /** Looks up the anim and drawable resources that the settings name. */
    public ResourceHelper d;
    public WeakReference<CheckBox> f;
    public WeakReference<RelativeLayout> g;
    public WeakReference<RelativeLayout> h;
    public WeakReference<RelativeLayout> i;
    /** Whether the next sign-in screen still needs its layout set up. */
    public boolean j = true;
    public WeakReference<QuickLoginPreMobileListener> k;
    public WeakReference<Activity> l;
    public PlayerView m;
    /** The token of the current sign-in. */
    public String n;

    public LoginUiHelper(Context context) {
        b = context.getApplicationContext();
        d = ResourceHelper.getInstance(b);
    }

    /** Logs a lifecycle event of {@code activity}. */
    public static void c(LoginUiHelper helper, Activity activity, String event) {
        Timber.d("%s %s", event, activity.getClass().getSimpleName());
    }

    /** Whether {@code activity} is a sign-in screen. */
    public static boolean i(LoginUiHelper helper, Activity activity) {
        return activity instanceof YDQuickLoginActivity || activity instanceof CmccLoginActivity;
    }

    /** Sets up the screen's navigation bar. */
    public static void d(LoginUiHelper helper, Activity activity) {
    }

    /** Sets up the login button for the operator kind {@code type}. */
    public void a(Activity activity, int type) {
    }

    /** Sets up the switch button. */
    public void e(Activity activity) {
    }

    /** Sets up the other-login row. */
    public void f(Activity activity) {
    }

    /** Sets up the logo. */
    public void g(Activity activity) {
    }

    /** Sets up the privacy terms. */
    public void h(Activity activity) {
    }

    /** Sets up the masked phone number. */
    public void j(Activity activity) {
    }

    /** A view that the app adds to the sign-in screen. */
    public static class d {
        public View a;
        /** 1: on the navigation bar; 0: in the body. */
        public int b;
        public CustomViewListener c;
    }
}
