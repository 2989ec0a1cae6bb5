// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the CUCC operator.
package com.mob.secverify.pure.core.ope.cu;

import com.mob.secverify.pure.core.ope.OperatorImpl;

import java.util.HashMap;

public class CuccOperatorImpl extends OperatorImpl {
    public CuccOperatorImpl(HashMap config) {
        super(config);
    }
}
