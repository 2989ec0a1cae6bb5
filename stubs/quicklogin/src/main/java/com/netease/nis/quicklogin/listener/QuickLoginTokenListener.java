// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the result of the one-pass sign-in.
package com.netease.nis.quicklogin.listener;

public abstract class QuickLoginTokenListener {
    public abstract void onGetTokenSuccess(String ydToken, String accessCode);

    public abstract void onGetTokenError(String ydToken, String msg);
}
