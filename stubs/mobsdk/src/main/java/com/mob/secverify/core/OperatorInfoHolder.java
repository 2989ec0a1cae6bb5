// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the chosen operator and whether the service is on.
package com.mob.secverify.core;

public class OperatorInfoHolder {
    private static final OperatorInfoHolder instance = new OperatorInfoHolder();
    private volatile String operator;
    private volatile boolean enabled = true;

    public static OperatorInfoHolder getInstance() {
        return instance;
    }

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Non-zero when the vendor has barred the app; never here. */
    public int getForbidState() { return 0; }
}
