/*
 * Verifies a phone number through the mobile carrier in two phases: preVerify fetches and caches a
 * masked number, and oneKeyLogin turns it into a login result with a token. Both entry points run
 * their gates in the same order: the forbid and policy check, then the UI switch check, then
 * initOperatorImpl. That last step detects the SIM carrier and blocks the calling thread until
 * ConfigLoader yields a carrier-specific OperatorImpl. Results pass through the VerifyCache
 * singleton, which holds the last PreVerifyResult and AccessCode, and oneKeyLogin reads them to
 * choose a cached fast path, a fresh preVerify or the carrier's own verify. Most outcomes go out
 * through completeOnUiThread or failOnUiThread, which restore the network, stop both timeout
 * trackers and post the callback to the UI handler.
 */
package com.mob.secverify.pure.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.commons.ForbThrowable;
import com.mob.commons.dialog.PolicyThrowable;
import com.mob.secverify.common.AccessCodeHelper;
import com.mob.secverify.common.CallTracker;
import com.mob.secverify.common.ResHelper;
import com.mob.secverify.common.SwitchState;
import com.mob.secverify.core.ConfigLoader;
import com.mob.secverify.core.InternalCallback;
import com.mob.secverify.core.OperatorInfoHolder;
import com.mob.secverify.core.TokenFetcher;
import com.mob.secverify.datatype.AccessCode;
import com.mob.secverify.log.VerifyLog;
import com.mob.secverify.login.impl.cache.CacheOAuthManager;
import com.mob.secverify.pure.OperationCallback;
import com.mob.secverify.pure.core.ope.OperatorImpl;
import com.mob.secverify.pure.core.ope.cm.CmccOperatorImpl;
import com.mob.secverify.pure.core.ope.ct.CtccOperatorImpl;
import com.mob.secverify.pure.core.ope.cu.CuccOperatorImpl;
import com.mob.secverify.pure.core.ope.cu.net.NetworkSwitcher;
import com.mob.secverify.pure.entity.PreVerifyResult;
import com.mob.secverify.pure.entity.VerifyResult;
import com.mob.secverify.pure.errors.VerifyCache;
import com.mob.secverify.pure.errors.TimeoutTracker;
import com.mob.secverify.pure.errors.OperationType;
import com.mob.secverify.pure.errors.PolicyChecker;
import com.mob.secverify.pure.errors.SimOperatorDetector;
import com.mob.secverify.pure.errors.VerifyExceptionMapper;
import com.mob.secverify.pure.exception.VerifyErr;
import com.mob.secverify.pure.exception.VerifyException;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

public class PureImpl {
    /**
     * Static flag that starts as true and is overwritten by the background MobSDK.isMob() check
     * started in the constructor; until that thread finishes, readers see the default.
     */
    public static boolean isMob = true;

    /**
     * Carrier implementation chosen by initOperatorImpl on each preVerify or oneKeyLogin call;
     * preVerifyWithOperator and loginByOperator call into it, so it must be set before either
     * runs.
     */
    public OperatorImpl operatorImpl;

    /**
     * Each preVerify stops the previous tracker before creating a new one, so only the latest
     * call's timeout stays active; completeOnUiThread and failOnUiThread stop it on delivery.
     */
    public TimeoutTracker preVerifyTracker;
    /**
     * Replaced on each oneKeyLogin in the same way; note that any completion or failure, including
     * the inner preVerify of a login, stops this tracker as well.
     */
    public TimeoutTracker loginTracker;

    /**
     * Used by authorizeAndComplete to attach a token to a VerifyResult after a carrier or cached
     * verification succeeds.
     */
    public TokenFetcher tokenFetcher;

    public PureImpl() {
		VerifyLog.prepare();
        this.tokenFetcher = new TokenFetcher();

        // The isMob lookup runs on its own thread so construction does not wait for it; a failure
        // is only logged and leaves isMob at its previous value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isMob = MobSDK.isMob();
                } catch (Throwable t) {
					VerifyLog.getInstance().w(t, "[SecVerify][%s][%s] ==>%s", "PureImpl", "isMob", "isMob exception" + t.getMessage());
                }
            }
        }).start();

        // Network switching starts here when either switch is on and the SIM is carrier type 1;
        // every completion or failure path later calls restore() to undo it.
        if ((VerifyCache.getInstance().isSwitchOn() || SwitchState.isEnabled()) && SimOperatorDetector.getOperatorType() == 1) {
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "switchNetwork");
            NetworkSwitcher.getInstance(MobSDK.getContext()).switchNetwork();
        }
    }

    public void preVerify(final OperationCallback<PreVerifyResult> callback) {
        // A null callback returns at once, before any tracker starts, since there would be nowhere
        // to report the result.
        if (callback == null) return;

        // Each check reports its own failure through failOnUiThread, so returning here needs no
        // further reporting.
        if (!checkForbiddenOrPolicy(callback)) return;
        if (!checkUiSwitch(callback)) return;

        // Stopping the old tracker first keeps a repeated preVerify from firing a stale timeout
        // into a callback that has already been replaced.
        if (preVerifyTracker != null) preVerifyTracker.stop();
        preVerifyTracker = new TimeoutTracker(OperationType.PRELOGIN, callback);
        preVerifyTracker.start();

        final CallTracker callTracker = new CallTracker();
        callTracker.asPreVerify().nextStep();

        // Blocks until the carrier config is loaded; on false the error has already been sent to
        // the callback.
        if (!initOperatorImpl(callTracker, callback)) return;

        PreVerifyResult cachePre = VerifyCache.getInstance().getPreVerifyResult();
        // Cached results are reused only if they remain valid for more than 30 seconds. For
        // example, expireAt = now + 40 s gives 40 − 30 = 10 s > 0, so the cache is used, while now
        // + 20 s falls through to a fresh request. This branch calls onComplete directly on the
        // current thread instead of posting through completeOnUiThread, so it stops the tracker
        // and restores the network itself.
        if (cachePre != null && cachePre.getExpireAt() - 30 * 1000 > System.currentTimeMillis()) {
            if (preVerifyTracker != null) preVerifyTracker.stop();
            NetworkSwitcher.getInstance(MobSDK.getContext()).restore();
            callback.onComplete(cachePre);
            return;
        }
        int netAuth = CacheOAuthManager.getInstance().getMode();
        // Mode 1 asks CacheOAuthManager for an access code before contacting the carrier, with no
        // phone number to hint it; the carrier path is only the fallback when that fails.
        if (netAuth == 1) {
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "=====> fk preVerify: before pre");
            CacheOAuthManager.getInstance().requestAccessCode((String) null, new InternalCallback() {
                @Override
                public void onSuccess(Object data) {
                    AccessCode ac = (AccessCode) data;
                    PreVerifyResult result = new PreVerifyResult(ac.getSecurityPhone(), VerifyCache.getInstance().getOperator());
                    VerifyCache.getInstance().setPreVerifyResult(result);
                    VerifyCache.getInstance().setAccessCode(ac);
                    completeOnUiThread(callback, result);
                    // markCache tags this call as served by the cached-code route before the
                    // tracker is submitted.
                    callTracker.markCache().submit();
                }

                @Override
                public void onFailure(com.mob.secverify.exception.VerifyException throwable) {
                    VerifyLog.getInstance().d("[SecVerify] ==>%s", "to op pre script. msg: " + throwable.getMessage());
                    preVerifyWithOperator(callTracker, callback);
                }
            });
        } else {
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "=====> op preVerify");
            preVerifyWithOperator(callTracker, callback);
        }
    }

    /**
     * Runs the carrier's preVerify and then, depending on CacheOAuthManager's mode, either stores
     * the carrier result as is or tries to exchange it for an access code first.
     */
    private void preVerifyWithOperator(final CallTracker callTracker, final OperationCallback<PreVerifyResult> callback) {
        operatorImpl.preVerify(new com.mob.secverify.pure.core.ope.InternalCallback() {
            @Override
            public void onSuccess(Object data) {
                final PreVerifyResult result = (PreVerifyResult) data;

                int netAuth = CacheOAuthManager.getInstance().getMode();
                switch (netAuth) {
                    case -1:
                    case 0:
                    case 1:
                    // In these modes the carrier result is final: it is cached in VerifyCache so a
                    // later oneKeyLogin can reuse it within its expiry.
                    case 3: {
                        VerifyCache.getInstance().setPreVerifyResult(result);
                        completeOnUiThread(callback, result);
                        if (callTracker != null)
                            callTracker.submit();
                        break;
                    }
                    case 2:
                    // Modes 2 and 4 request an access code for the number. If that request fails,
                    // the carrier's own result is still delivered, so the caller gets a result
                    // either way.
                    case 4: {
                        // 运营商未返回号码时使用缓存的号码
                        String phone = null;
                        // The carrier result may be null or carry no number; in either case the
                        // phone number previously cached by CacheOAuthManager is used instead.
                        if (result != null) {
                            phone = result.getSecurityPhone();
                        }
                        if (TextUtils.isEmpty(phone)) {
                            phone = CacheOAuthManager.getInstance().getCachedPhone();
                        }

                        CacheOAuthManager.getInstance().requestAccessCode(phone, new InternalCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                AccessCode ac = (AccessCode) data;
                                // The access code supplies the number here, replacing the
                                // carrier's result, and both objects are cached for oneKeyLogin's
                                // cached path.
                                PreVerifyResult result = new PreVerifyResult(ac.getSecurityPhone(), VerifyCache.getInstance().getOperator());
                                VerifyCache.getInstance().setPreVerifyResult(result);
                                VerifyCache.getInstance().setAccessCode(ac);
                                completeOnUiThread(callback, result);
                                if (callTracker != null)
                                    callTracker.markCache().submit();
                            }

                            @Override
                            public void onFailure(com.mob.secverify.exception.VerifyException throwable) {
                                VerifyLog.getInstance().d("[SecVerify] ==>%s", "use op code. msg: " + throwable.getMessage());
                                // Falls back to the outer carrier result captured before the
                                // access-code request.
                                VerifyCache.getInstance().setPreVerifyResult(result);
                                completeOnUiThread(callback, result);
                                if (callTracker != null)
                                    callTracker.submit();
                            }
                        });
                        break;
                    }
                }
            }

            @Override
            public void onFailure(VerifyException t) {
                // Network restore is called before failOnUiThread, which also restores; the error
                // is wrapped by VerifyExceptionMapper.wrapPreError, while the raw cause goes to
                // the tracker.
                NetworkSwitcher.getInstance(MobSDK.getContext()).restore();
                failOnUiThread(callback, VerifyExceptionMapper.wrapPreError(t));
                if (callTracker != null) {
                    callTracker.setError(t).submit();
                }
            }
        });
    }

    /**
     * 一键登录
     */
    public void oneKeyLogin(final OperationCallback<VerifyResult> callback) {
        // The same gate order as preVerify, but here the operator is resolved before the timeout
        // tracker starts, so a slow config load is not counted against the login timeout.
        if (callback == null) return;

        if (!checkForbiddenOrPolicy(callback)) return;
        if (!checkUiSwitch(callback)) return;

        final CallTracker callTracker = new CallTracker();
        callTracker.asVerify().nextStep();

        if (!initOperatorImpl(callTracker, callback)) return;

        if (loginTracker != null) loginTracker.stop();
        loginTracker = new TimeoutTracker(OperationType.PRELOGIN, callback);
        loginTracker.start();
        int netAuth = CacheOAuthManager.getInstance().getMode();

        // Modes -1 and 0 skip the cached access-code logic and go straight to the carrier's
        // verify. A stale or missing pre-verify result is only recorded as an extra "preVerify"
        // step on the tracker; no preVerify call is made here.
        if (netAuth == -1 || netAuth == 0) {
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "====> op verify");
            PreVerifyResult result = VerifyCache.getInstance().getPreVerifyResult();
            if (result == null || result.getExpireAt() - 30 * 1000 <= System.currentTimeMillis()) {
                callTracker.addStep("preVerify");
            }
            loginByOperator(callTracker, callback);
            return;
        }
        VerifyLog.getInstance().d("[SecVerify] ==>%s", "====> fk verify");
        PreVerifyResult result = VerifyCache.getInstance().getPreVerifyResult();
        AccessCode accessCode = VerifyCache.getInstance().getAccessCode();
        boolean needPre = true;

        // 是否有交易凭证缓存 & 是否交易凭证有效(30秒的容错时长)
        if (accessCode != null && accessCode.getExpireAt() - 30 * 1000 > System.currentTimeMillis() && result != null &&
                result.getExpireAt() - 30 * 1000 > System.currentTimeMillis()) {
            boolean che = accessCode.isCh();
            boolean chg = AccessCodeHelper.isChanged(accessCode);
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "Has cached access code. che: " + che + ", chg: " + chg);

            // isCh on the access code selects the cached route, and AccessCodeHelper.isChanged
            // decides whether that code can be reused. If it is unchanged it is used directly; if
            // it has changed, a new preVerify is run; if isCh is false, login goes to the carrier.
            if (che && !chg) {
                VerifyLog.getInstance().d("[SecVerify] ==>%s", "to fk page");
                // The tracker is submitted before authorizeAndComplete runs, so its record does
                // not wait for the token request.
                callTracker.markCache().submit();
                VerifyResult verifyResult = new VerifyResult(accessCode.getSecurityPhone(),
                        CacheOAuthManager.getInstance().getAuthCode(), VerifyCache.getInstance().getOperator());
                authorizeAndComplete(verifyResult, callback);
                needPre = false;
            } else if (che && chg) {
                //预登
                callTracker.markCache();
                needPre = true;
            } else {
                //走运营
                VerifyLog.getInstance().d("[SecVerify] ==>%s", "to op page");
                loginByOperator(callTracker, callback);
                needPre = false;
            }
        } else {
            // 没有交易凭证，需要预登
            VerifyLog.getInstance().d("[SecVerify] ==>%s", "No cached access code, do pre verify");
            needPre = true;
        }

        // needPre is false only when a branch above has already started a login, so exactly one of
        // the three routes runs per call.
        if (needPre) {
            preVerifyThenLogin(operatorImpl, callTracker, callback);
        }
    }

    /**
     * Serialises carrier selection across all instances, because selectOperatorImpls blocks while
     * the config loads. It returns false when no SIM is present or when loading produced no
     * implementation; in both cases the callback has already received the error.
     */
    private boolean initOperatorImpl(CallTracker callTracker, OperationCallback callback) {
        synchronized (PureImpl.class) {
            OperatorImpl[] impls = selectOperatorImpls(callTracker, callback);
            if (impls == null) return false;
            this.operatorImpl = impls[0];
            // The tracker advances and submits even when the implementation is null; the boolean
            // result is what stops the caller.
            if (callTracker != null) callTracker.nextStep().submit();
            return operatorImpl == null ? false : true;
        }
    }

    @SuppressWarnings("unchecked")
    private OperatorImpl[] selectOperatorImpls(final CallTracker callTracker, final OperationCallback callback) {
        VerifyLog.getInstance().d("[SecVerify][%s][%s] ==>%s", "PureImpl", "getOpeImpl", "Start check sim");
        // A value of -1 means no SIM was detected. Types 1, 2 and 3 map to CMCC, CUCC and CTCC,
        // and any other value is treated as CMCC with operator forced to 1.
        int operator = SimOperatorDetector.getOperatorType();
        if (operator == -1) {
            VerifyException throwable = new VerifyException(VerifyErr.C_NO_SIM);
            failOnUiThread(callback, throwable);
            if (callTracker != null) {
                // Only the no-SIM path records its error under this specific code on the tracker.
                callTracker.setError(6119122, new VerifyException(VerifyErr.C_NO_SIM));
            }
            return null;
        }
        String name;
        switch (operator) {
            case 1:
                name = "CMCC";
                break;
            case 2:
                name = "CUCC";
                break;
            case 3:
                name = "CTCC";
                break;
            default:
                name = "CMCC";
                operator = 1;
                break;
        }
        VerifyLog.getInstance().i("[SecVerify][%s][%s] ==>%s", "PureImpl", "getOpeImpl", ">>> Operator: " + operator + " " + name);

        // 将运营商信息更新到缓存管理类
        OperatorInfoHolder.getInstance().setOperator(name);
        VerifyCache.getInstance().setOperator(name);

        if ("UNKNOWN".equals(name)) {
            VerifyException throwable = new VerifyException(VerifyErr.C_UNSUPPORTED_OPERATOR);
            failOnUiThread(callback, throwable);
            return null;
        } else {
            // One-element arrays let the loader callback, running on another thread, hand back
            // either an implementation or an error; the array itself is the lock and wait object.
            final OperatorImpl[] operators = new OperatorImpl[1];
            final VerifyException[] errors = new VerifyException[1];
            final int operatorIdCopy = operator;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConfigLoader.getInstance().load(null, new InternalCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            synchronized (operators) {
                                // A non-zero forbid state in OperatorInfoHolder wins over
                                // everything else, so no implementation is built even when the
                                // config arrived.
                                if (OperatorInfoHolder.getInstance().getForbidState() != 0) {
                                    errors[0] = new VerifyException(new ForbThrowable());
                                } else if (object != null) {
                                    // Each carrier reads its own flag slot, and a value of 1 marks
                                    // it unsupported: CMCC reads resArr[2], CUCC resArr[1] and
                                    // CTCC resArr[0]. For example, resArr = {0, 1, 0} rejects CUCC
                                    // but allows the other two.
                                    int[] resArr = ResHelper.getOperatorFlags();
                                    boolean suuported = false;
                                    switch (operatorIdCopy) {
                                        case 1: {
                                            suuported = resArr[2] != 1;
                                            break;
                                        }
                                        case 2: {
                                            suuported = resArr[1] != 1;
                                            break;
                                        }
                                        case 3: {
                                            suuported = resArr[0] != 1;
                                            break;
                                        }
                                    }
                                    if (suuported) {
                                        try {
                                            switch (operatorIdCopy) {
                                                case 1: {
                                                    // Each carrier is built from its own sub-map of the
                                                    // loaded config (cmccLogin, cuccLogin or ctccLogin);
                                                    // a missing entry becomes a config error rather than
                                                    // a null implementation.
                                                    HashMap component = (HashMap) ((HashMap) object).get("cmccLogin");
                                                    if (component != null) {
                                                        operators[0] = new CmccOperatorImpl(component);
                                                    } else {
                                                        Throwable t = new Throwable("Can not get operator config, problem encountered during sdk initializing");
                                                        errors[0] = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR, t);
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    HashMap component = (HashMap) ((HashMap) object).get("cuccLogin");
                                                    if (component != null) {
                                                        operators[0] = new CuccOperatorImpl(component);
                                                    } else {
                                                        Throwable t = new Throwable("Can not get operator config, problem encountered during sdk initializing");
                                                        errors[0] = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR, t);
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    HashMap component = (HashMap) ((HashMap) object).get("ctccLogin");
                                                    if (component != null) {
                                                        operators[0] = new CtccOperatorImpl(component);
                                                    } else {
                                                        Throwable t = new Throwable("Can not get operator config, problem encountered during sdk initializing");
                                                        errors[0] = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR, t);
                                                    }
                                                    break;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            errors[0] = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR, t);
                                        }
                                    } else {
                                        errors[0] = new VerifyException(VerifyErr.C_UNSUPPORTED_OPERATOR);
                                    }
                                } else {
                                    errors[0] = new VerifyException(VerifyErr.C_RESPONSE_DATA_ABNORMAL);
                                }
                                // Every branch above sets either operators[0] or errors[0] before
                                // notifying, which is what lets the waiting loop below exit.
                                operators.notifyAll();
                            }
                        }

                        @Override
                        public void onFailure(com.mob.secverify.exception.VerifyException throwable) {
                            synchronized (operators) {
                                // Only the cause of the loader's exception is kept, wrapped in the
                                // config error code.
                                errors[0] = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR, throwable.getCause());
                                operators.notifyAll();
                            }
                        }
                    });
                }
            }).start();
            synchronized (operators) {
                try {
                    // 结果可能在进入等待前已经写入
                    while (operators[0] == null && errors[0] == null) {
                        operators.wait();
                    }
                } catch (Throwable e) {
					VerifyLog.getInstance().d(e, "[SecVerify][%s][%s] ==>%s", "PureImpl", "Lock error");
                }
            }
            if (errors[0] != null) {
                failOnUiThread(callback, errors[0]);
                // The error always reaches the callback, but the tracker skips it when its code is
                // 6119000 or when it comes from the forbid state.
                if (callTracker != null &&
                        errors[0].getCode() != 6119000 &&
                        !(errors[0].getCause() instanceof ForbThrowable)) {
                    callTracker.setError(6119121, errors[0]);
                }
            }
            // The array is returned even on error; its first slot is then null, which makes
            // initOperatorImpl return false.
            return operators;
        }
    }

    /**
     * 获取token串，并返回登录凭证及access_token
     */
    private void authorizeAndComplete(final VerifyResult result, final OperationCallback callback) {
        // The holder is disabled before the token request starts. On success the token is set on
        // the same VerifyResult instance that is then delivered; the holder is not re-enabled
        // anywhere in this class.
        OperatorInfoHolder.getInstance().setEnabled(false);
        tokenFetcher.requestToken(true, new InternalCallback() {
            @Override
            public void onSuccess(Object token) {
                result.setToken((String) token);
                completeOnUiThread(callback, result);
            }

            @Override
            public void onFailure(com.mob.secverify.exception.VerifyException throwable) {
                failOnUiThread(callback, new VerifyException(throwable));
            }
        });
    }

    /**
     * Adds a "preVerify" step to the tracker and then calls the public preVerify. That call
     * repeats the gate checks and operator selection, and replaces preVerifyTracker.
     */
    private void preVerifyThenLogin(OperatorImpl operatorImpl, final CallTracker callTracker, final OperationCallback<VerifyResult> callback) {
        if (callTracker != null) callTracker.addStep("preVerify");
        preVerify(new OperationCallback<PreVerifyResult>() {
            @Override
            public void onComplete(PreVerifyResult data) {
                // The pre-verify data passed in is not used. The decision is made from whatever
                // access code preVerify left in VerifyCache, with the same 30-second margin, so a
                // pure carrier preVerify leads to the carrier login.
                AccessCode accessCode = VerifyCache.getInstance().getAccessCode();
                boolean che = false;
                if (accessCode != null && accessCode.getExpireAt() - 30 * 1000 > System.currentTimeMillis()) {
                    che = accessCode.isCh();
                }
                if (che) {
                    VerifyLog.getInstance().d("[SecVerify] ==>%s", "to fk page");
                    if (callTracker != null)
                        callTracker.markCache().submit();

                    // accessCode cannot be null here because che is only set true inside the
                    // non-null check above.
                    VerifyResult result = new VerifyResult(accessCode.getSecurityPhone(),
                            CacheOAuthManager.getInstance().getAuthCode(), VerifyCache.getInstance().getOperator());
                    authorizeAndComplete(result, callback);
                } else {
                    VerifyLog.getInstance().d("[SecVerify] ==>%s", "to op page");
                    loginByOperator(callTracker, callback);
                }
            }

            @Override
            public void onFailure(VerifyException throwable) {
                VerifyLog.getInstance().d("[SecVerify] ==>%s", "pre fail, end!");
                // The preVerify error is passed on as it is, without wrapWithTokenError, so a
                // login caller sees the wrapped pre-verify error from preVerifyWithOperator.
                failOnUiThread(callback, throwable);
                if (callTracker != null) {
                    callTracker.setError(throwable).submit();
                }
            }
        });
    }

    private void loginByOperator(final CallTracker callTracker, final OperationCallback<VerifyResult> callback) {
        // Uses the operatorImpl set by the latest initOperatorImpl. A null VerifyResult from the
        // carrier is turned into an access-token error instead of being delivered.
        operatorImpl.verify(new com.mob.secverify.pure.core.ope.InternalCallback() {
            @Override
            public void onSuccess(Object data) {
                VerifyResult result = (VerifyResult) data;
                if (result != null) {
                    authorizeAndComplete(result, callback);
                    // The tracker step is submitted right after the token request starts, not
                    // after it finishes.
                    callTracker.nextStep().submit();
                } else {
                    VerifyException exception = new VerifyException(VerifyErr.C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_TOKEN_ERR);
                    failOnUiThread(callback, VerifyExceptionMapper.wrapTokenError(exception));
                    callTracker.nextStep().setError(exception).submit();
                }
            }

            @Override
            public void onFailure(VerifyException t) {
                failOnUiThread(callback, VerifyExceptionMapper.wrapTokenError(t));
                callTracker.nextStep().setError(t).submit();
            }
        });
    }

    private boolean checkUiSwitch(OperationCallback callback) {
        // Both switches must be on here, whereas the constructor's network switch needs only one.
        // With either off, every request fails with the no-UI-switch error.
        boolean hasOpenDialog = VerifyCache.getInstance().isSwitchOn()
                && SwitchState.isEnabled();
        if (hasOpenDialog) {
            return true;
        }
        VerifyException throwable = new VerifyException(VerifyErr.C_NOUI_SWITCH_OFF);
        failOnUiThread(callback, throwable);
        return false;
    }

    private boolean checkForbiddenOrPolicy(OperationCallback callback) {
        //主动禁用优先
        if (MobSDK.isForb()) {
            failOnUiThread(callback, new VerifyException(new ForbThrowable()));
            return false;
        }
        //策略校验
        final int policy = PolicyChecker.getStatus();
        // Any non-zero policy status is treated as a failure.
        if (policy != 0) {
            failOnUiThread(callback, new VerifyException(new PolicyThrowable()));
            return false;
        }
        return true;
    }

    private void completeOnUiThread(final OperationCallback callback, final Object obj) {
        // The network is restored before the cancel check, so a cancelled callback still gets its
        // network switch undone.
        NetworkSwitcher.getInstance(MobSDK.getContext()).restore();
        if (callback == null || callback.isCanceled()) return;
        try {
            // Both trackers are stopped on every completion, since one instance serves both flows
            // and a finished result should not be followed by a timeout.
            if (preVerifyTracker != null) preVerifyTracker.stop();
            if (loginTracker != null) loginTracker.stop();
			UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The completed flag is set on the UI thread just before the user callback
                    // runs.
                    SwitchState.setCompleted(true);
                    callback.onComplete(obj);
                    // Only a finished login clears the cached access code and pre-verify result,
                    // so the next oneKeyLogin cannot reuse them. A PreVerifyResult completion
                    // leaves them in place for that login to read.
                    if (obj instanceof VerifyResult) {
                        VerifyCache.getInstance().setAccessCode((AccessCode) null);
                        VerifyCache.getInstance().setPreVerifyResult((PreVerifyResult) null);
                    }
                    return false;
                }
            });
        } catch (Throwable t) {
			VerifyLog.getInstance().d(t, "[SecVerify][%s][%s] ==>%s", "PureImpl", "doCompleteOnUiThread", "Callback on UI thread error.");
        }
    }

    private void failOnUiThread(final OperationCallback callback, final VerifyException throwable) {
        NetworkSwitcher.getInstance(MobSDK.getContext()).restore();
        if (callback == null || callback.isCanceled())
            return;
        try {
            if (preVerifyTracker != null)
                preVerifyTracker.stop();
            if (loginTracker != null)
                loginTracker.stop();
            // Unlike completion, every failure clears both cached values after the callback runs,
            // whatever the type of operation, so a retry starts from a new preVerify.
            UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    callback.onFailure(throwable);

                    VerifyCache.getInstance().setAccessCode((AccessCode) null);
                    VerifyCache.getInstance().setPreVerifyResult((PreVerifyResult) null);
                    return false;
                }
            });
        } catch (Throwable t) {
			VerifyLog.getInstance().d(t, "[SecVerify][%s][%s] ==>%s", "PureImpl", "doCompleteOnUiThread", "Callback on UI thread error.");
        }
    }

}
