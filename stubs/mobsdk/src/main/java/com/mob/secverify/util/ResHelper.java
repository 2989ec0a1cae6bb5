// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the current operator and the SDK's texts by name, from the app's string resources when present.
package com.mob.secverify.util;

import android.content.Context;

import com.mob.MobSDK;
import com.mob.secverify.core.OperatorInfoHolder;

public class ResHelper {
    private ResHelper() {
    }

    public static String getOperator() {
        return OperatorInfoHolder.getInstance().getOperator();
    }

    public static String getString(String name, String fallback) {
        Context context = MobSDK.getContext();
        if (context == null) return fallback;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? fallback : context.getString(id);
    }
}
