/*
 * Exposes native app functions to pages shown in a WebView. Page script calls the methods marked
 * @JavascriptInterface, and native code answers by naming a JavaScript function that runJs
 * evaluates with one string argument. Some flows span several calls: share, mobVerify and
 * startLocation store the page's request or callback name in a field. Later, onShareResult,
 * onMobResult and onLocationResult are called from native code and read that field to answer the
 * page. Page script also pushes state in, such as the signed-in user, whose session cookie is
 * copied from the WebView into the API client's cookie jar. Work that touches views or starts
 * screens is posted to the UI thread or run in coroutines on the main dispatcher.
 */
package app.welcome

import timber.log.Timber

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.install.InstallInfo
import app.chat.event.dispatch
import app.ui.dialog.DialogBuilder
import app.feature.common.getBeautySettingJob
import app.feature.common.LoadingToggleTask
import app.feature.common.MobVerifyCallback
import app.feature.common.NoOpAction
import app.feature.common.PreMobileNumberListener
import app.feature.common.ShareTask
import app.feature.common.StartLocationAction
import app.nav.AppExitManager
import app.nav.inviteCall
import app.nav.DeviceUtils
import app.nav.JsonUtils
import app.nav.Nav
import app.nav.PermissionRequestBuilder
import app.nav.UiUtils
import app.application.App
import app.runtime.UpgradeChecker
import com.mob.secverify.SecVerify
import com.netease.nis.quicklogin.QuickLogin
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.net.URLDecoder
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.money.DepositChannel
import tech.telbebex.livechat.app.api.money.DepositOrder
import tech.telbebex.livechat.app.api.money.DepositUrl
import tech.telbebex.livechat.app.api.money.DepositWXResp
import tech.telbebex.livechat.app.api.money.DepositWxMiniProgram
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.cert.LiveDetectionActivity
import tech.telbebex.livechat.app.common.QuickLoginUiConfig
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.js.CreateQrCodeRequest
import tech.telbebex.livechat.app.js.MobRequest
import tech.telbebex.livechat.app.js.MobResult
import tech.telbebex.livechat.app.js.ShareRequest
import tech.telbebex.livechat.app.other.FUBeautyActivity

/**
 * JS事件回调, js调用Kotlin方法
 */
@Suppress("UNUSED", "unused")
class JsBridge2(val hostActivity: WebViewActivity, val webView: WebView) {

    /**
     * Set by share and read by onShareResult, which expects a share request to have been stored
     * first.
     */
    var shareRequest: ShareRequest? = null
    /**
     * Set by mobVerify; onMobResult uses an empty function name when this is null.
     */
    var mobRequest: MobRequest? = null
    /**
     * Name of the page function passed to startLocation; onLocationResult reuses it for every
     * later location result.
     */
    var locationCallback = ""
    var nativeCallback = ""
    var pendingCallback = ""

    /**
     * 执行js方法
     */
    fun runJs(functionName: String, parameter: String? = "", callback: ((String) -> Unit)? = null) {
        // Posts the evaluation to the WebView's thread, because bridge methods are invoked off the
        // UI thread and WebView calls must run on it; a null parameter becomes an empty string.
        webView.post(JsEvaluator(this, functionName, parameter ?: "", callback))
    }


    /**
     * 定位结果交给页面 startLocation 传入的回调
     */
    fun onLocationResult(json: String) {
        // Answers the function stored by the last startLocation; before any such call the name is
        // empty.
        runJs(locationCallback, json)
    }

    /**
     * js alert
     */
    @JavascriptInterface
    fun alert(message: String) {
        // Shows the page's message in a native dialog whose confirm action does nothing itself.
        DialogBuilder(hostActivity).apply {
            setTitle("JS调用")
            setMessage(message)
            setConfirmAction(action = AlertDismissAction)
            show()
        }
    }

    /**
     * 当分享完成
     */
    fun onShareResult(cancel: Boolean) {
        // The page's cancel or complete function is called with no argument.
        if (cancel) {
            runJs(shareRequest!!.onCancel)
        } else {
            runJs(shareRequest!!.onComplete)
        }
    }

    /**
     * 一键验证结果回调
     */
    fun onMobResult(r: Response<MobResult>) {
        // Success passes the result data as JSON to onComplete. Code -2 counts as a user cancel,
        // and any other failure passes the error message to onFailure.
        if (r.isSuccess) {
            runJs(mobRequest?.onComplete ?: "", JsonUtils.toJson(r.data))
        } else {
            if (r.code == -2) {
                runJs(mobRequest?.onCancel ?: "")
            } else {
                runJs(mobRequest?.onFailure ?: "", r.message!!)
            }
        }
    }

    /**
     * 通知网页当前用户
     */
    fun notifyUserChanged(user: User) {
        Timber.d("web.setCurrentUser, buyCoin:%d", user.buyCoin)
        // The page must define web.setCurrentUser; it receives the whole user as JSON.
        runJs("web.setCurrentUser", JsonUtils.toJson(user))
    }



    /**
     * 检查更新
     */
    @JavascriptInterface
    fun checkUpgrade() {
        // Runs on the main dispatcher in a new scope that is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            UpgradeChecker.checkUpgrade()
        }
    }

    /**
     * 清理缓存
     */
    @JavascriptInterface
    fun clearCache(callback: String) {
        // Deletes the internal and external cache directories, then reports the new size to the
        // same callback through getCacheSize.
        hostActivity.run {
            FileUtils.deleteRecursively(cacheDir)
            FileUtils.deleteRecursively(externalCacheDir)
        }
        UiUtils.showToast("缓存清理完成")
        getCacheSize(callback)
    }

    /**
     * 标记已安装, 清除安装信息
     */
    @JavascriptInterface
    fun clearInstallInfo() {
        // Marks the install as done in preferences and blanks the cached install data so it is not
        // reused.
        MyApp.getPrefs().edit().putBoolean("INSTALLED", true).apply()
        Timber.d("apkInfo: ${InstallInfo.cachedApkInfo} 已使用")
        InstallInfo.cachedApkInfo?.installInfo = ""
    }

    /**
     * 关闭窗口
     */
    @JavascriptInterface
    fun close() {
        hostActivity.finish()
    }

    /**
     * 关闭APP
     */
    @JavascriptInterface
    fun closeApp() {
        Timber.d("关闭APP")
        AppExitManager.exitApp()
    }

    /**
     * 生成二维码
     */
    @JavascriptInterface
    fun createQrCode(json: String) {
        val request = JsonUtils.fromJsonString(json, CreateQrCodeRequest::class.java)
        hostActivity.run {
            val content = request.content
            val width = request.width
            val height = request.height
            // Progress is shown before generation starts.
            UiUtils.showProgress(this, "二维码生成中")
            // The scope carries the activity's lifecycle job, so generation is cancelled if the
            // activity is destroyed.
            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.Main).launch {
                app.nav.createQrCode(content, width, height)
            }
        }
    }

    /**
     * 获取app信息
     */
    @JavascriptInterface
    fun getAppInfo(callback: String) {
        // Needs a current activity; with none, the non-null assertion throws.
        val appInfo = InstallInfo.getApkInfo(AppExitManager.currentActivity!!)
        runJs(callback, JsonUtils.toJson(appInfo))
    }

    /**
     * 获取缓存大小
     */
    @JavascriptInterface
    fun getCacheSize(callback: String) {
        // Total bytes of the internal plus external cache directories.
        val cacheSize = hostActivity.run {
            FileUtils.directorySize(cacheDir) + FileUtils.directorySize(externalCacheDir)
        }
        val kb = cacheSize / 1024.0
        // Picks the largest unit whose value is at least 1 and rounds half up to two decimals. For
        // example, 500 bytes gives '500 Byte', 1536 bytes gives 1.5 KB and so '1.50KB', and 3 MiB
        // gives '3.00MB'.
        val sizeString = when {
            kb < 1 -> {
                String.format(Locale.CHINA, "%d Byte", cacheSize)
            }
            else -> {
                val mb = kb / 1024.0
                when {
                    mb < 1 -> {
                        BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
                    }
                    else -> {
                        val gb = mb / 1024.0
                        when {
                            gb < 1 -> {
                                BigDecimal(mb).setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .toPlainString() + "MB"
                            }
                            else -> {
                                val tb = gb / 1024.0
                                when {
                                    tb < 1 -> BigDecimal(gb).setScale(2, BigDecimal.ROUND_HALF_UP)
                                        .toPlainString() + "GB"
                                    else -> BigDecimal(tb).setScale(2, BigDecimal.ROUND_HALF_UP)
                                        .toPlainString() + "TB"
                                }
                            }
                        }
                    }
                }
            }
        }
        runJs(callback, sizeString)
    }

    /**
     * 获取剪切板文本
     */
    @JavascriptInterface
    fun getClip(callback: String) {
        val cmb = hostActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard, or one with no items, answers the callback with an empty string.
        if (cmb.primaryClip == null || cmb.primaryClip!!.itemCount <= 0) {
            Timber.d("剪切板没有内容")
            runJs(callback, "")
        } else {
            // Only the first item is read, and coerceToText turns non-text items such as URIs into
            // text; blank text is also reported as empty.
            val clipboardText = cmb.primaryClip!!.getItemAt(0).coerceToText(hostActivity).toString()
            if (clipboardText.isNullOrBlank()) {
                Timber.d("剪切板没有内容")
                runJs(callback, "")
            } else {
                runJs(callback, clipboardText)
            }
        }
    }

    /**
     * 获取当前用户信息
     */
    @JavascriptInterface
    fun getCurrentUser(callback: String) {
        runJs(callback, JsonUtils.toJson(AppData.currentUser))
    }

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    fun getDeviceInfo(callback: String) {
        // Needs a current activity, like getAppInfo.
        val deviceInfo = DeviceUtils.getDeviceInfo(AppExitManager.currentActivity!!)
        runJs(callback, JsonUtils.toJson(deviceInfo))
    }

    /**
     * 返回状态栏高度
     */
    @JavascriptInterface
    fun getStatusBarHeight(callback: String) {
        // Converts the status bar height from pixels to density-independent units, rounding to
        // nearest by adding 0.5 before truncating. For example, 77 px at density 3 is 25.67, plus
        // 0.5 gives 26.17, reported as '26'.
        runJs(
            callback,
            (
                0.5f + UiUtils.getStatusBarHeight(hostActivity.resources) /
                    UiUtils.getResources().displayMetrics.density
                ).toInt()
                .toString()
        )
    }

    /**
     * 返回版本
     */
    @JavascriptInterface
    fun getVersion(callback: String) {
        val appInfo = hostActivity.packageManager.getPackageInfo(hostActivity.packageName, 0)
        // Reports the versionName of this package.
        runJs(callback, appInfo.versionName)
    }

    /**
     * 活体认证
     */
    @JavascriptInterface
    fun liveDetection(token: String) {
        // Blank tokens are ignored, and the page is not notified.
        if (token.isBlank())
            return

        val bundle = Bundle().apply {
            putString("token", token)
        }

        // Starts from the current activity when there is one; starting from the application
        // context instead needs the new-task flag on Android.
        val activity: Activity? = AppExitManager.currentActivity
        (activity ?: App.context).run {
            if (activity == null)
                Timber.w("当前没有activity, %s", LiveDetectionActivity::class.java.simpleName)

            val intent = Intent()
            intent.setClass(this, LiveDetectionActivity::class.java)
            intent.putExtras(bundle)

            if (activity == null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)
            Timber.d("start activity: %s", LiveDetectionActivity::class.java.simpleName)
        }

    }

    /**
     * 手机号一键验证
     */
    @JavascriptInterface
    fun mobVerify(json: String) {
        // Stored for onMobResult, which answers the page once the provider reports back.
        mobRequest = JsonUtils.fromJsonString(json, MobRequest::class.java)
        //mob认证
        if (AppData.appConfig?.mobConfig?.enable == true) {
            val mobVerify = hostActivity.mobVerify
            SecVerify.setUseCache(false)
            SecVerify.preVerify(MobVerifyCallback(mobVerify))
        }
        //秒验
        else if (AppData.appConfig?.quickLogin?.enable == true) {
            val login = hostActivity.quickLogin
            // The quick-login instance is rebuilt on every call with the configured business ID
            // and UI config before the number is prefetched.
            login.quickLogin = QuickLogin.getInstance(login.activity, AppData.appConfig!!.quickLogin?.businessId)
            login.quickLogin.setUnifyUiConfig(QuickLoginUiConfig.getUiConfig(login.activity))
            login.quickLogin.prefetchMobileNumber(PreMobileNumberListener(login))
        }
    }

    /**
     * JS导航事件
     */
    @JavascriptInterface
    fun navTo(page: String) {
        //解析参数
        //qutao://video?title=你好&number=20&number2=123.45
        val cmd = page
        var params: MutableMap<String, String> = hashMapOf()
        val cmds = when {
            cmd.isBlank() -> ""
            // A string without the scheme yields a blank command and is only logged.
            !cmd.contains("qutao://") -> ""
            else -> {
                val pos = cmd.indexOf("?")
                val cmds = when (pos) {
                    -1 -> cmd.substring(8)
                    else -> cmd.substring(8, pos)
                }
                if (pos != -1 && pos != cmd.length) {
                    val paramString = cmd.substring(pos + 1)
                    if (paramString.isNotBlank()) {
                        val tmp = paramString.split("&")
                        if (tmp.isNotEmpty()) {
                            params = hashMapOf()
                            tmp.forEach {
                                // Keys and values are URL-decoded as UTF-8; a pair that does not
                                // split into exactly two parts, such as 'a' or 'a=b=c', is
                                // dropped.
                                val kv = it.split("=")
                                if (kv.size == 2) {
                                    val k = URLDecoder.decode(kv[0], Charsets.UTF_8.name())
                                    val v = URLDecoder.decode(kv[1], Charsets.UTF_8.name())
                                    params[k] = v
                                }
                            }
                        }
                    }
                }
                cmds
            }
        }
        //跳转页面
        if (cmds.isBlank()) {
            Timber.d("无效 page:%s", page)
        } else {
            // Only 'call' and 'beauty/setting' are handled; any other command does nothing.
            when (cmds) {
                //拨打电话
                "call" -> {
                    // Both callType and userId are required, since a missing one throws on the
                    // non-null assertion; callType must also parse as an integer.
                    val callType: Int = Integer.valueOf(params["callType"]!!)
                    val userId = params["userId"]!!
                    Timber.d("拨打电话 %s", userId)
                    // Uses the current activity's lifecycle context so the call coroutine is
                    // cancelled with it; with no activity, the coroutine is tied to no lifecycle.
                    val coroutineContext: CoroutineContext = run {
                        val activity: Activity? = AppExitManager.currentActivity
                        if (activity != null) {
                            activity as LifecycleOwner
                            activity.lifecycleScope.coroutineContext
                        } else
                            EmptyCoroutineContext
                    }
                    CoroutineScope(coroutineContext + Dispatchers.Main).launch {
                        inviteCall(userId, callType)
                    }
                }
                //美颜设置
                "beauty/setting" -> {
                    // Same launch pattern as liveDetection: the current activity if there is one,
                    // else the application context with the new-task flag.
                    val activity: Activity? = AppExitManager.currentActivity
                    (activity ?: App.context).run {
                        if (activity == null)
                            Timber.w("当前没有activity, %s", FUBeautyActivity::class.java.simpleName)

                        val intent = Intent()
                        intent.setClass(this, FUBeautyActivity::class.java)

                        if (activity == null)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        startActivity(intent)
                        Timber.d("start activity: %s", FUBeautyActivity::class.java.simpleName)
                    }
                }
            }
        }
    }

    /**
     * 接收消息
     */
    @JavascriptInterface
    fun onMessage(message: String) {
        Timber.d("收到消息: $message")
        // Parse or dispatch failures are caught and logged, so a bad message is dropped rather
        // than thrown back into the bridge.
        runCatching {
            val chatData = JsonUtils.fromJsonString(message, InMessage::class.java)
            dispatch(chatData)
        }.onFailure {
            Timber.d("收到无效 websocket 消息, text:$message")
        }
    }

    /**
     * 打开设置
     */
    @JavascriptInterface
    fun openSettings() {
        Timber.d("打开设置")
        val context = hostActivity
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Opens the system app-details settings screen for this package.
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.data = Uri.fromParts("package", context.packageName, null)
        context.startActivity(intent)
    }

    /**
     * 发起支付
     */
    @JavascriptInterface
    fun pay(json: String) {
        // The page passes a full server Response, and the TypeToken keeps the generic DepositOrder
        // type for parsing.
        val response = JsonUtils.fromJsonString<Response<DepositOrder>>(
                json,
                object : TypeToken<Response<DepositOrder>>() {}.type
        ) as Response<DepositOrder>

        // A failed response only shows its message as a toast.
        if (!response.isSuccess) {
            UiUtils.showToast(response.message)
            return
        }

        val order = response.data!!
        //微信小程序唤起
        if (order.payType == DepositOrder.PayTypeWxMiniProgram) {
            // The order's data is reparsed into the type that matches its payType.
            val miniProgram = JsonUtils.fromJsonElement(order.data, DepositWxMiniProgram::class.java)
            WeChat.launchMiniProgram(miniProgram.userName, miniProgram.path)
            return
        }
        //微信APP支付
        else if (order.payType == DepositOrder.PayTypeWxApp) {
            try {
                // Copies the signed payment fields from the order into an SDK pay request. A parse
                // failure is caught, logged with the trade number and shown as a toast.
                val wx = JsonUtils.fromJsonElement(order.data, DepositWXResp::class.java)
                val req = PayReq()
                req.appId = wx.appId
                req.nonceStr = wx.nonceStr
                req.sign = wx.sign
                req.packageValue = wx.packageValue
                req.prepayId = wx.prepayId
                req.partnerId = wx.partnerId
                req.timeStamp = wx.timestamp
                ApiLogger.info(
                    "发起微信支付请求, appId:" + AppData.appConfig?.wechatAppId +
                        " order: " + order.data
                )
                WeChat.api.sendReq(req)
                return
            } catch (x: Exception) {
                Timber.e("支付失败, 订单ID: %s 错误 %s", order.tradeNo, x.stackTrace)
                ApiLogger.error("支付失败, 订单号：${order.tradeNo} 错误: ${x.stackTrace}")
                UiUtils.showToast("支付失败")
            }
        }
        //其它支付方式
        else {
            val depositUrl = JsonUtils.fromJsonElement(order.data, DepositUrl::class.java)
            if (depositUrl.browser
                || depositUrl.url.startsWith("alipays://")
                || depositUrl.url.startsWith("weixin://")
            ) {
                val notInstalledMessage = if (order.channelType == DepositChannel.TYPE_WEIXIN)
                    "请先安装微信" else "请先安装支付宝"
                Nav.openUrl(hostActivity, depositUrl.url, notInstalledMessage)
                return
            }
            Nav.openWebView(depositUrl.url, "充值", true)
        }
    }

    /**
     * 播放声音
     */
    @JavascriptInterface
    fun playSound(name: String) {
        // Stops and releases any current player first, so only one sound plays at a time.
        hostActivity.mediaPlayer?.run {
            stop()
            release()
            hostActivity.mediaPlayer = null
        }

        hostActivity.mediaPlayer = MediaPlayer()
        // Loads the asset '<name>.mp3' from the app's assets; prepare runs synchronously before
        // start.
        val fd = hostActivity.assets.openFd("$name.mp3")
        hostActivity.mediaPlayer?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        fd.close()
        hostActivity.mediaPlayer?.prepare()
        hostActivity.mediaPlayer?.start()
    }

    /**
     * 申请电池白名单
     */
    @JavascriptInterface
    fun requestBatteryWhiteList() {
        Timber.d("电池优化")
        hostActivity.run {
            var isIgnoring = true
            // Before Android M there are no battery optimizations, so the app counts as already
            // exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                isIgnoring = true
            } else {
                val powerManager =
                    getSystemService(Context.POWER_SERVICE) as PowerManager
                isIgnoring =
                    powerManager.isIgnoringBatteryOptimizations(packageName)
            }
            // An exempt app only gets a notice dialog. Otherwise the system request screen is
            // opened, and a failure to start it is only logged.
            if (isIgnoring) {
                Timber.d("已加入电池白名单")
                DialogBuilder(this).apply {
                    setTitle("系统提示")
                    setMessage("已加入电池白名单")
                    setConfirmAction(action = {})
                    show()
                }
            } else {
                try {
                    val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    intent.data = Uri.parse("package:" + UiUtils.packageNameLazy.value)
                    startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * 设置文本到剪切板
     */
    @JavascriptInterface
    fun setClip(content: String) {
        val cmb =
            App.context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the clipboard with plain text labelled 'text'.
        val clipData = ClipData.newPlainText("text", content)
        cmb.setPrimaryClip(clipData)
    }

    /**
     * 设置当前用户
     */
    @JavascriptInterface
    fun setCurrentUser(currentUserJson: String) {
        Timber.d("JS 更新用户: %s", currentUserJson)
        //清理当前用户
        if (currentUserJson.isEmpty()) {
            AppData.currentUser = null
            //清理所有API的cookie
            ApiProvider.clearCookies()
        }
        //设置cookie
        else {
            val oldUser = AppData.currentUser
            AppData.currentUser = JsonUtils.fromJsonString(currentUserJson, User::class.java)

            //如果用户变动
            if (oldUser?.id != AppData.currentUser?.id) {
                hostActivity.viewModel.launchWithLoading(false) { getBeautySettingJob() }
            }

            val cookieManager = CookieManager.getInstance()
            // Keeps only the scheme and host of the home URL, that is, everything before the first
            // slash after '://'.
            val homeUrl = AppData.appConfig!!.homeUrl.let {
                val pos = it.indexOf("://")
                if (pos != -1) {
                    val pos2 = it.indexOf("/", pos + 3)
                    if (pos2 != -1) {
                        it.substring(0, pos2)
                    } else {
                        it
                    }
                } else {
                    it
                }
            }
            val cookie = cookieManager.getCookie(homeUrl)
            Timber.d("cookie length: %d", cookie?.length ?: 0)
            //找到指定的cookie
            if (cookie != null && cookie.contains("blm_token")) {
                var tmp = ""
                // Takes the value of the first ';'-separated entry that contains blm_token; if
                // that entry has no '=', the method returns without setting anything.
                for (item in cookie.split(";")) {
                    if (item.contains("blm_token")) {
                        val t = item.split("=", limit = 2)
                        if (t.size == 2) {
                            tmp = t[1].trim()
                            break
                        }
                        return
                    }
                }

                // An empty token value is not copied.
                if (tmp.isBlank()) return
                //根据API地址设置cookie
                val tmpUrl = ApiProvider.baseUrl.let {
                    val pos = it.indexOf("://")
                    if (pos != -1) {
                        val pos2 = it.indexOf("/", pos + 3)
                        if (pos2 != -1) {
                            it.substring(0, pos2)
                        } else {
                            it
                        }
                    } else {
                        it
                    }
                }
                val url = tmpUrl.toHttpUrl()

                var cookieItem = Cookie.Builder().run {
                    name("blm_token")
                    value(tmp)
                    domain(url.host)
                    //有效期20年
                    expiresAt(Date().time + (1000L * 60 * 60 * 24 * 365 * 20))
                    build()
                }

                // Saved in the API cookie jar as if the API host had set it.
                ApiProvider.cookieJar.saveFromResponse(url, listOf(cookieItem))
                Timber.d("设置api cookie, blm_token")
            }
        }
    }

    /**
     * 设置状态栏文本颜色
     */
    @JavascriptInterface
    fun setStatusBar(mode: String) {
        // 'dark' passes true and any other mode passes false to the toggle task, which runs on the
        // UI thread.
        hostActivity.runOnUiThread(LoadingToggleTask(hostActivity, mode == "dark"))
    }

    /**
     * 分享内容
     */
    @JavascriptInterface
    fun share(json: String) {
        // Stored for onShareResult; the share task runs only if the activity's registered bridge
        // holds a request.
        shareRequest = JsonUtils.fromJsonString(json, ShareRequest::class.java)
        if (hostActivity.jsBridge?.shareRequest != null) {
            hostActivity.runOnUiThread(ShareTask(hostActivity))
        }
    }

    /**
     * 开始定位
     */
    @JavascriptInterface
    fun startLocation(callback: String) {
        Timber.d("startLocation")
        // Remembered for onLocationResult and replaced by each later call.
        locationCallback = callback
        hostActivity.location.run {
            // Asks for coarse and fine location. On grant, location starts with the activity's
            // location helper; cancel does nothing, so the page then gets no answer.
            PermissionRequestBuilder(activity).apply {
                setMessage("App需要您授权位置权限")
                setPermissions(
                    listOf(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                    )
                )
                setOnGranted(StartLocationAction(this@run))
                setOnCancel(NoOpAction)
                askPermissions()
            }
        }
    }


    /**
     * JS准备完成
     */
    @JavascriptInterface
    fun onReady() {
    }

    /**
     * 通过腾讯QQ登入
     */
    @JavascriptInterface
    fun signInByQQ(callback: String) {
        // Login runs on the UI thread, and each outcome answers the callback with a serialized
        // Response. Cancel uses code -2, the same code onMobResult treats as a cancel.
        hostActivity.runOnUiThread {
            AppData.appConfig!!.createTencent().login(hostActivity, "all", object : IUiListener {
                override fun onComplete(response: Any?) {
                    // The SDK's response object is sent in its string form.
                    runJs(callback, JsonUtils.toJson(Response.data(response.toString())))
                }

                override fun onError(error: UiError) {
                    runJs(callback, JsonUtils.toJson(Response.error<Any>(msg = error.errorMessage ?: "")))
                }

                override fun onCancel() {
                    runJs(callback, JsonUtils.toJson(Response.error<Any>(-2, "取消QQ登录")))
                }
            })
        }
    }

    /**
     * 通过腾讯微信登入
     */
    @JavascriptInterface
    fun signInByWx(callback: String) {
        // Hands the callback name to the activity's WeChat sign-in helper on the UI thread;
        // nothing happens if that helper is null.
        hostActivity.runOnUiThread { hostActivity.signInWx?.signIn(callback) }
    }

}
