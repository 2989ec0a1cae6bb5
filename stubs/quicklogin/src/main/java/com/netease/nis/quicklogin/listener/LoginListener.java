// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the app's say on the sign-in screen's login button.
package com.netease.nis.quicklogin.listener;

public interface LoginListener {
}
