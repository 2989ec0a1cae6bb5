// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the CMCC operator.
package com.mob.secverify.pure.core.ope.cm;

import com.mob.secverify.pure.core.ope.OperatorImpl;

import java.util.HashMap;

public class CmccOperatorImpl extends OperatorImpl {
    public CmccOperatorImpl(HashMap config) {
        super(config);
    }
}
