// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): a click on a view that the app adds to the sign-in screen.
package com.netease.nis.quicklogin.listener;

import android.content.Context;
import android.view.View;

public interface CustomViewListener {
    void onClick(Context context, View view);
}
