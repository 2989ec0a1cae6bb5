// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): moves requests to the cellular network and back; there is none to move to here.
package com.mob.secverify.pure.core.ope.cu.net;

import android.content.Context;

public class NetworkSwitcher {
    private static final NetworkSwitcher instance = new NetworkSwitcher();

    public static NetworkSwitcher getInstance(Context context) {
        return instance;
    }

    public void switchNetwork() {
    }

    public void restore() {
    }
}
