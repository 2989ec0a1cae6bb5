// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the kind of call that a timeout tracker watches.
package com.mob.secverify.pure.errors;

public enum OperationType {
    PRELOGIN
}
