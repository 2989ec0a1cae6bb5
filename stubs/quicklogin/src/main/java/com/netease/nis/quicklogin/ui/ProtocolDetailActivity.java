// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the privacy-terms page; never started here.
package com.netease.nis.quicklogin.ui;

import android.app.Activity;

public class ProtocolDetailActivity extends Activity {
}
