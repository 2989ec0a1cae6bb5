package com.qiniu.droid.rtc.util;

import android.os.Process;
import android.os.SystemClock;

/**
 * CPU load of this process since the previous call, in percent of one core.
 */
public class CpuUsage {
    /**
     * -1 marks that no earlier sample exists, so the first call returns 0.
     */
    private static long lastCpuTimeMs = -1;
    private static long lastWallTimeMs;

    public static synchronized int getCpuLoading() {
        long cpuTimeMs = Process.getElapsedCpuTime();
        long wallTimeMs = SystemClock.elapsedRealtime();
        int load = 0;
        if (lastCpuTimeMs >= 0 && wallTimeMs > lastWallTimeMs) {
            // For example, 50 ms of CPU over 100 ms of wall time gives 50; several busy cores can
            // push it above 100.
            load = (int) (100 * (cpuTimeMs - lastCpuTimeMs) / (wallTimeMs - lastWallTimeMs));
        }
        lastCpuTimeMs = cpuTimeMs;
        lastWallTimeMs = wallTimeMs;
        return load;
    }
}
