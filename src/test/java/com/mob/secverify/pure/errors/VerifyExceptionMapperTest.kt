/*
 * Checks how VerifyExceptionMapper turns internal VerifyException codes into public ones. The
 * mapping depends on the operator held by the OperatorInfoHolder singleton, so every helper sets
 * the operator just before wrapping. Preparation errors and token errors map to separate public
 * ranges, 6119121 to 6119129 and 6119161 to 6119169.
 */
package com.mob.secverify.pure.errors

import com.mob.secverify.core.OperatorInfoHolder
import com.mob.secverify.pure.exception.VerifyException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerifyExceptionMapperTest {
    /**
     * The five internal codes fed to the mapper.
     */
    private val configErr = 6119001
    private val noSim = 6119002
    private val unsupported = 6119003
    private val accessCodeErr = 6119004
    private val accessTokenErr = 6119005

    /**
     * Sets the operator on the shared holder and then wraps a preparation error with the message
     * "!". The operator must be set first because the mapping reads it.
     */
    private fun pre(code: Int, operator: String = "CMCC") =
        OperatorInfoHolder.getInstance().setOperator(operator).let { VerifyExceptionMapper.wrapPreError(VerifyException(code, "!")) }

    private fun token(code: Int, operator: String = "CMCC") =
        OperatorInfoHolder.getInstance().setOperator(operator).let { VerifyExceptionMapper.wrapTokenError(VerifyException(code, "!")) }

    @Test
    fun preparationErrorsTakeTheirPublicCodes() {
        assertEquals(6119127, pre(accessCodeErr, "CMCC")!!.code)
        assertEquals(6119128, pre(accessCodeErr, "CUCC")!!.code)
        assertEquals(6119129, pre(accessCodeErr, "CTCC")!!.code)
        // An access-code error under an operator other than CMCC, CUCC or CTCC maps to null.
        assertNull(pre(accessCodeErr, "UNKNOWN"))
        assertEquals(6119121, pre(configErr)!!.code)
        assertEquals(6119122, pre(noSim)!!.code)
        assertEquals(6119125, pre(unsupported)!!.code)
        // In preparation, unsupported and access-token errors both fall to 6119125.
        assertEquals(6119125, pre(accessTokenErr)!!.code)
        // The public message replaces the internal "!".
        assertEquals("pre err no SIM card!", pre(noSim)!!.message)
        assertNull(VerifyExceptionMapper.wrapPreError(null))
    }

    @Test
    fun tokenErrorsTakeTheirPublicCodes() {
        assertEquals(6119167, token(accessTokenErr, "CMCC")!!.code)
        // For tokens, access-code and access-token errors share the operator's code, which is
        // 6119167 for CMCC.
        assertEquals(6119167, token(accessCodeErr, "CMCC")!!.code)
        assertEquals(6119168, token(accessTokenErr, "CUCC")!!.code)
        assertEquals(6119169, token(accessTokenErr, "CTCC")!!.code)
        assertEquals(6119161, token(configErr)!!.code)
        assertEquals(6119162, token(noSim)!!.code)
        assertEquals(6119165, token(unsupported)!!.code)
        // The unlisted code 12345 falls to the same public code as unsupported.
        assertEquals(6119165, token(12345)!!.code)
    }

    @Test
    fun aCauseIsKeptInsteadOfTheMessage() {
        OperatorInfoHolder.getInstance().setOperator("CMCC")
        val cause = IllegalStateException("down")
        // With a cause given, the mapped exception keeps that cause and a fixed per-operator
        // message rather than "ignored".
        val mapped = VerifyExceptionMapper.wrapTokenError(VerifyException(accessTokenErr, "ignored", cause))!!
        assertSame(cause, mapped.cause)
        assertEquals("cmcc get token err", mapped.message)
    }
}
