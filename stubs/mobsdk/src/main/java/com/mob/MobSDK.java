// Stand-in for MobSDK (not served on Maven Central): the app context it is given; never barred here.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    private MobSDK() {
    }

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isMob() {
        return true;
    }

    /** Whether the vendor has barred this app; never here. */
    public static boolean isForb() {
        return false;
    }
}
