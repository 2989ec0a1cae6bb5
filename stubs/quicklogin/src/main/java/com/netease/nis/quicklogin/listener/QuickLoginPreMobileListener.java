// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the result of fetching the masked phone number.
package com.netease.nis.quicklogin.listener;

public abstract class QuickLoginPreMobileListener {
    public abstract void onGetMobileNumberSuccess(String ydToken, String mobileNumber);

    public abstract void onGetMobileNumberError(String ydToken, String msg);
}
