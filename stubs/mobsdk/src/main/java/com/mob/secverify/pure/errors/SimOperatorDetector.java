// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the SIM's operator (1 CMCC, 2 CUCC, 3 CTCC), from the platform's telephony service; -1 without a ready SIM.
package com.mob.secverify.pure.errors;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mob.MobSDK;

public class SimOperatorDetector {
    private SimOperatorDetector() {
    }

    public static int getOperatorType() {
        Context context = MobSDK.getContext();
        if (context == null) return -1;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) return -1;
        switch (String.valueOf(tm.getSimOperator())) {
            case "46000": case "46002": case "46004": case "46007": case "46008": return 1;
            case "46001": case "46006": case "46009": return 2;
            case "46003": case "46005": case "46011": return 3;
            default: return 0;
        }
    }
}
