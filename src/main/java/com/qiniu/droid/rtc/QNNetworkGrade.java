/*
 * Network quality grades, each carrying a fixed int code from 0 to 4.
 */
package com.qiniu.droid.rtc;

public enum QNNetworkGrade {
    INVALID(0),
    EXCELLENT(1),
    GOOD(2),
    FAIR(3),
    POOR(4);

    private final int value;

    QNNetworkGrade(int value) {
        this.value = value;
    }

    /**
     * Unknown values give INVALID.
     */
    public static QNNetworkGrade valueOf(int value) {
        // Scans the five grades in order. 3 gives FAIR; 7 or -1 matches none and falls back to
        // INVALID.
        for (QNNetworkGrade grade : values()) {
            if (grade.value == value) {
                return grade;
            }
        }
        return INVALID;
    }

    public int getValue() {
        return value;
    }
}
