// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the look of the sign-in screen, built by its Builder; read by the in-tree screen callbacks.
package com.netease.nis.quicklogin.helper;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.netease.nis.quicklogin.listener.ActivityLifecycleCallbacks;
import com.netease.nis.quicklogin.listener.LoginListener;
import com.netease.nis.quicklogin.utils.LoginUiHelper;

import java.util.ArrayList;

/**
 * Every getter here gives a fixed null, zero or false, so the screen callbacks that read this
 * config see no setting at all; in the QuickLogin SDK the getters return what the app set on the
 * Builder.
 */
public class UnifyUiConfig {
    private UnifyUiConfig() {
    }

    public ActivityLifecycleCallbacks getActivityLifecycleCallbacks() { return null; }
    public LoginListener getLoginListener() { return null; }
    public ArrayList<LoginUiHelper.d> getCustomViewHolders() { return null; }
    public boolean isDialogMode() { return false; }
    public boolean isBottomDialog() { return false; }
    public boolean isLandscape() { return false; }
    public int getDialogWidth() { return 0; }
    public int getDialogHeight() { return 0; }
    public int getDialogX() { return 0; }
    public int getDialogY() { return 0; }
    public String getBackgroundGif() { return null; }
    public Drawable getBackgroundGifDrawable() { return null; }
    public String getBackgroundImage() { return null; }
    public Drawable getBackgroundImageDrawable() { return null; }
    public String getBackgroundVideo() { return null; }
    public String getBackgroundVideoImage() { return null; }
    public Drawable getBackgroundVideoImageDrawable() { return null; }
    public View getBackgroundShadow() { return null; }
    public String getActivityEnterAnimation() { return null; }
    public String getActivityExitAnimation() { return null; }
    public int getProtocolNavColor() { return 0; }
    public int getProtocolNavHeight() { return 0; }
    public int getProtocolNavTitleSize() { return 0; }
    public int getProtocolNavTitleDpSize() { return 0; }
    public int getProtocolNavTitleColor() { return 0; }
    public String getProtocolNavBackIcon() { return null; }
    public Drawable getProtocolNavBackIconDrawable() { return null; }
    public int getProtocolNavBackIconWidth() { return 0; }
    public int getProtocolNavBackIconHeight() { return 0; }

    /** Nothing is set here: the screen is never shown, so every setting keeps its default. */
    public static class Builder {
        public UnifyUiConfig build() {
            return new UnifyUiConfig();
        }
    }
}
