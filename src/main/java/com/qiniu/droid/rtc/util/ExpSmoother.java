/*
 * Smooths a stream of samples exponentially. The first sample is taken as is, and each later one
 * is blended so that the old value keeps the weight timeConstant raised to the power dt.
 */
package com.qiniu.droid.rtc.util;

public class ExpSmoother {
    public double value;
    public double timeConstant;
    public long lastUpdate;
    // -1 means no upper bound
    public final float maxValue = -1;

    public ExpSmoother(float timeConstant) {
        configure(timeConstant);
    }

    public void configure(float timeConstant) {
        this.timeConstant = timeConstant;
        // -1 marks that no sample has been received yet
        this.value = -1;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }


    /**
     * For example, with timeConstant 0.5, value 10, newValue 20 and dt 2, the weight is 0.25 and
     * the result is 0.25*10 + 0.75*20 = 17.5. A result of exactly -1 counts as empty on the next
     * call.
     */
    public double update(float dt, float newValue) {
        if (value == -1) {
            this.value = newValue;
        } else if (dt == 1) {
            this.value = timeConstant * this.value + (1 - timeConstant) * newValue;
        } else {
            double weight = Math.pow(this.timeConstant, dt);
            this.value = weight * this.value + (1 - weight) * newValue;
        }
        if (maxValue != -1 && this.value > maxValue) {
            this.value = maxValue;
        }
        lastUpdate = System.currentTimeMillis();
        return this.value;
    }

    public double getValue() {
        return value;
    }
}
