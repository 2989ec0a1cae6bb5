// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the CTCC operator.
package com.mob.secverify.pure.core.ope.ct;

import com.mob.secverify.pure.core.ope.OperatorImpl;

import java.util.HashMap;

public class CtccOperatorImpl extends OperatorImpl {
    public CtccOperatorImpl(HashMap config) {
        super(config);
    }
}
