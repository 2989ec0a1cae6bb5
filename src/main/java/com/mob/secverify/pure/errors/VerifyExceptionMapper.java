/*
 * Turns a failed pre-verification or token request, given as a VerifyException, into a new
 * VerifyException with a fixed numeric code and a prefixed message. The code is chosen from the
 * incoming exception's code and, for access-code and token failures, from the carrier string. The
 * carrier is read from the OperatorInfoHolder singleton, and ResHelper supplies it when that is
 * empty. When the original exception has a cause, the cause is carried over; otherwise its message
 * is appended to the prefix. Both methods return null when nothing matches.
 */
package com.mob.secverify.pure.errors;

import android.text.TextUtils;

import com.mob.secverify.util.ResHelper;
import com.mob.secverify.core.OperatorInfoHolder;
import com.mob.secverify.exception.VerifyErr;
import com.mob.secverify.pure.exception.VerifyException;

public class VerifyExceptionMapper {

    /**
     * Pre-verification codes fall in the 6119121–6119129 range; the carrier decides the code only
     * for the access-code failure, while configuration, no-SIM and unsupported-carrier failures
     * get their own codes whatever the carrier.
     */
    public static VerifyException wrapPreError(VerifyException e) {
        // Resolved before the null check on e, so the holder and ResHelper are consulted even when
        // there is nothing to wrap; both a null and an empty holder value trigger the fallback.
        String operator = OperatorInfoHolder.getInstance().getOperator();
        if (TextUtils.isEmpty(operator)) {
            operator = ResHelper.getOperator();
        }
        // A null input skips every branch and reaches the final return null.
        if (e != null) {
            // Only the three carrier strings compared below are handled; any other carrier value
            // falls out of this branch with no return and ends at return null.
            if (e.getCode() == VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR.getCode()) {
                if (TextUtils.equals(operator, "CMCC")) {
                    if (e.getCause() != null) {
                        // With a cause present, the new message is only the resource text, and the
                        // original message is not copied; the cause chain keeps the detail
                        // instead.
                        return new VerifyException(6119127, ResHelper.getString("cmcc_pre_err", "cmcc pre err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        // No separator is inserted, e.g. carrier "CMCC", no cause, message
                        // "timeout" gives code 6119127 and the "cmcc_pre_err" text immediately
                        // followed by "timeout".
                        return new VerifyException(6119127, ResHelper.getString("cmcc_pre_err", "cmcc pre err") + e.getMessage());
                    }
                } else if (TextUtils.equals(operator, "CUCC")) {
                    if (e.getCause() != null) {
                        return new VerifyException(6119128, ResHelper.getString("cucc_pre_err", "cucc pre err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        return new VerifyException(6119128, ResHelper.getString("cucc_pre_err", "cucc pre err") + e.getMessage());
                    }
                } else if (TextUtils.equals(operator, "CTCC")) {
                    if (e.getCause() != null) {
                        return new VerifyException(6119129, ResHelper.getString("ctcc_pre_err", "ctcc pre err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        return new VerifyException(6119129, ResHelper.getString("ctcc_pre_err", "ctcc pre err") + e.getMessage());
                    }
                }
            } else if (e.getCode() == VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getCode()) {
                // 配置出错的
                if (e.getCause() != null) {
                    // Message is the generic "pre_err" text, a space, then the VerifyErr entry's
                    // own message; in the no-cause variant below, e's message follows that with no
                    // space.
                    return new VerifyException(6119121,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119121,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getMessage() + e.getMessage());
                }
            } else if (e.getCode() == VerifyErr.C_NO_SIM.getCode()) {
                // 无卡的
                if (e.getCause() != null) {
                    return new VerifyException(6119122,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_NO_SIM.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119122,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_NO_SIM.getMessage() + e.getMessage());
                }
            } else if (e.getCode() == VerifyErr.C_UNSUPPORTED_OPERATOR.getCode()) {
                // 不支持的运营商
                if (e.getCause() != null) {
                    return new VerifyException(6119125,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_UNSUPPORTED_OPERATOR.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119125,
                            ResHelper.getString("pre_err", "pre err") + " " + VerifyErr.C_UNSUPPORTED_OPERATOR.getMessage() + e.getMessage());
                }
            } else {
                // Any code not matched above also maps to 6119125, the same code as the
                // unsupported-carrier case, but without the VerifyErr text between prefix and
                // detail.
                if (e.getCause() != null) {
                    return new VerifyException(6119125, ResHelper.getString("pre_err", "pre err"), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119125, ResHelper.getString("pre_err", "pre err") + e.getMessage());
                }
            }
        }
        // Reached for a null input, for an exception with neither cause nor message, or for an
        // access-code failure from an unrecognised carrier; callers must handle null.
        return null;
    }

    /**
     * Same decision tree as wrapPreError, but with "get_token_err" resource keys and codes in the
     * 6119161–6119169 range, e.g. a "CTCC" token failure with a cause becomes 6119169 with that
     * cause attached.
     */
    public static VerifyException wrapTokenError(VerifyException e) {
        String operator = OperatorInfoHolder.getInstance().getOperator();
        if (TextUtils.isEmpty(operator)) {
            operator = ResHelper.getOperator();
        }
        if (e != null) {
            // Unlike the pre-verification mapping, both the access-token and access-code failures
            // are treated as carrier token errors here, so either code yields 6119167, 6119168 or
            // 6119169 depending on the carrier.
            if (e.getCode() == VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_TOKEN_ERR.getCode()
                    || e.getCode() == VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR.getCode()) {
                if (TextUtils.equals(operator, "CMCC")) {
                    if (e.getCause() != null) {
                        return new VerifyException(6119167, ResHelper.getString("cmcc_get_token_err", "cmcc get token err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        return new VerifyException(6119167, ResHelper.getString("cmcc_get_token_err", "cmcc get token err") + e.getMessage());
                    }
                } else if (TextUtils.equals(operator, "CUCC")) {
                    if (e.getCause() != null) {
                        return new VerifyException(6119168, ResHelper.getString("cucc_get_token_err", "cucc get token err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        return new VerifyException(6119168, ResHelper.getString("cucc_get_token_err", "cucc get token err") + e.getMessage());
                    }
                } else if (TextUtils.equals(operator, "CTCC")) {
                    if (e.getCause() != null) {
                        return new VerifyException(6119169, ResHelper.getString("ctcc_get_token_err", "ctcc get token err"), e.getCause());
                    } else if (e.getMessage() != null) {
                        return new VerifyException(6119169, ResHelper.getString("ctcc_get_token_err", "ctcc get token err") + e.getMessage());
                    }
                }
            } else if (e.getCode() == VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getCode()) {
                // 配置出错的
                if (e.getCause() != null) {
                    // Configuration failures map to 6119161 regardless of carrier; the resource
                    // text and the VerifyErr message are joined by one space.
                    return new VerifyException(6119161,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119161,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR.getMessage() + e.getMessage());
                }
            } else if (e.getCode() == VerifyErr.C_NO_SIM.getCode()) {
                // 无卡的
                if (e.getCause() != null) {
                    // No-SIM failures map to 6119162, built the same way as the configuration
                    // case.
                    return new VerifyException(6119162,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_NO_SIM.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119162,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_NO_SIM.getMessage() + e.getMessage());
                }
            } else if (e.getCode() == VerifyErr.C_UNSUPPORTED_OPERATOR.getCode()) {
                // 不支持的运营商
                if (e.getCause() != null) {
                    return new VerifyException(6119165,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_UNSUPPORTED_OPERATOR.getMessage(), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119165,
                            ResHelper.getString("get_token_err", "get token err") + " " + VerifyErr.C_UNSUPPORTED_OPERATOR.getMessage() + e.getMessage());
                }
            } else {
                // Unmatched codes share 6119165 with the unsupported-carrier branch, again without
                // the VerifyErr message in the text.
                if (e.getCause() != null) {
                    return new VerifyException(6119165, ResHelper.getString("get_token_err", "get token err"), e.getCause());
                } else if (e.getMessage() != null) {
                    return new VerifyException(6119165, ResHelper.getString("get_token_err", "get token err") + e.getMessage());
                }
            }
        }
        // Null here has the same triggers as in wrapPreError: null input, no cause and no message,
        // or an unrecognised carrier on a token or code failure.
        return null;
    }

}
