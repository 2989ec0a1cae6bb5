/*
 * Runs the app's startup screen: it checks the environment, asks for permissions and starts a
 * location fix, then reacts to events from WelcomeViewModel until the home screen opens.
 * ResponseObserver routes each value on resultEvent by its protocol number to the companion
 * functions, which set the server address, fill the preload request, load the web page or download
 * an upgrade. Values on progress drive the bar, and at 100 the screen opens home and finishes.
 * Download updates on responses fill the dialog held in upgradeDialog and layoutUpgradeBinding,
 * and startUpgradeDownload must create both first.
 */
package tech.telbebex.livechat.app.other

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.install.InstallInfo
import app.application.App
import app.base.BaseActivity
import app.nav.AppExitManager
import app.nav.DeviceUtils
import app.nav.JsonUtils
import app.nav.Nav
import app.nav.PermissionRequestBuilder
import app.nav.UiUtils
import app.ui.binding.EditFormBinding
import app.ui.binding.ProgressBarBinding
import app.ui.binding.ProgressImageBinding
import app.ui.dialog.DialogBuilder
import app.welcome.FinishLambda
import app.welcome.H5DevUrlFiller
import app.welcome.H5Local2UrlFiller
import app.welcome.H5LocalUrlFiller
import app.welcome.H5ReadyLambda
import app.welcome.JsBridge
import app.welcome.LocalDevUrlFiller
import app.welcome.LocalUrlFiller
import app.welcome.PermissionGrantedLambda
import app.welcome.SaveBaseUrlLambda
import app.welcome.UpgradeProgress
import app.welcome.WelcomeCloseAction
import app.welcome.WelcomeEnterAction
import app.welcome.WelcomeFinishAction
import app.welcome.WelcomeLoadAction
import app.welcome.WelcomeNavigateAction
import app.welcome.WelcomeNoOpAction
import app.welcome.WelcomeRouteAction
import app.welcome.WelcomeViewModel
import app.welcome.CurrentUserLoader
import app.welcome.UpgradeDownloader
import app.welcome.fetchBaseUrl
import app.welcome.whenPreloaded
import timber.log.Timber
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.StartExtra
import tech.telbebex.livechat.app.api.other.AppVersion
import tech.telbebex.livechat.app.api.other.LocationInfo
import tech.telbebex.livechat.app.app.AppData
import app.feature.common.CallNotifyRunnable
import android.os.Handler
import android.os.Looper
import tech.telbebex.livechat.app.app.MyApp

/**
 * BaseActivity receives the view model class from getViewModelClass and the layout from
 * provideLayoutId, and supplies the viewModel and binding fields used throughout.
 */
class WelcomeActivity : BaseActivity<WelcomeViewModel, ProgressImageBinding>() {

    /**
     * Each value is cast to Response whatever T is, so anything posted to resultEvent must be a
     * Response or the cast throws ClassCastException. The when block ignores protocol numbers
     * other than 1 to 4.
     */
    class ResponseObserver<T : Any?>(val activity: WelcomeActivity) : Observer<T> {

        /**
         * Cancel action of the network-error dialog: declining to retry ends the welcome screen.
         */
        class FinishAction(val observer: ResponseObserver<*>) : () -> Unit {
            override fun invoke() {
                observer.activity.finish()
            }
        }

        /**
         * Goes back to the server-address step rather than repeating the failed request, so dev
         * builds see the edit dialog again and other builds refetch the base URL.
         */
        class RetryAction(val observer: ResponseObserver<*>) : () -> Unit {
            override fun invoke() {
                showBaseUrlDialog(observer.activity)
            }
        }

        /**
         * Example: protocol 3 fills the request and starts loading the current user, and protocol
         * 4 loads the home page into the WebView. Protocol 1 requires data to be an AppVersion, or
         * the cast throws.
         */
        override fun onChanged(response: T) {
            @Suppress("UNCHECKED_CAST")
            val resp = response as Response<*>
            when (resp.protocol) {
                4 -> {
                    setupWebView(activity)
                }
                3 -> {
                    startPreload(activity)
                }
                1 -> {
                    // Stored on the activity because startUpgradeDownload later reads downloadUrl
                    // from it with !!, so it must be set before any upgrade button runs.
                    activity.appVersion = resp.data as AppVersion
                    // upgrade == 2: the user may not skip the upgrade
                    if (activity.appVersion!!.upgrade == AppVersion.UPGRADE_FORCE) {
                        DialogBuilder(activity).also {
                            it.setTitle("版本升级")
                            it.setMessage(activity.appVersion!!.description)
                            it.setPositiveButton("升级", WelcomeNavigateAction(activity))
                            it.setCancelButton(listener = WelcomeFinishAction(activity))
                        }.show()
                    } else {
                        // In the optional case the negative button continues loading instead of
                        // closing, unlike the forced dialog whose only other choice finishes the
                        // screen.
                        DialogBuilder(activity).also {
                            it.setTitle("版本升级")
                            it.setMessage(activity.appVersion!!.description)
                            it.setPositiveButton("升级", WelcomeRouteAction(activity))
                            it.addNegativeButton("先不升级", WelcomeLoadAction(activity))
                        }.show()
                    }
                }
                2 -> {
                    DialogBuilder(activity).also {
                        it.setTitle("网络异常")
                        it.setMessage("网络异常，请重试")
                        it.setPositiveButton("重试", RetryAction(this))
                        it.setCancelButton(listener = FinishAction(this))
                    }.show()
                }
            }
        }
    }

    /**
     * The location listener writes to this object when a fix carries a city. startPreload uses it
     * only if cityOfGPS is not blank, and otherwise reads the saved copy.
     */
    val locationInfo: LocationInfo = LocationInfo()
    /**
     * Assigned late in init. onDestroy checks isInitialized because init can return early, before
     * the client is created.
     */
    lateinit var locationClient: LocationClient

    var appVersion: AppVersion? = null
    /**
     * Both are set only by startUpgradeDownload. The responses observer reaches them through safe
     * calls, so updates that arrive with no dialog open do not touch them.
     */
    var upgradeDialog: DialogBuilder? = null
    var layoutUpgradeBinding: ProgressBarBinding? = null

    companion object {
        /**
         * Dev builds let the user edit the server and H5 addresses by hand; other builds fetch the
         * base URL through the view model with no dialog.
         */
        fun showBaseUrlDialog(activity: WelcomeActivity) {
            if (AppData.dev) {
                // Called before ApiProvider.baseUrl is read, so the field shows the stored value.
                // A blank H5 URL leaves that field as the layout inflated it.
                ApiProvider.loadBaseUrl()
                val h5Url = ApiProvider.loadH5Url()

                val baseUrlBinding = DataBindingUtil.inflate<EditFormBinding>(
                    LayoutInflater.from(activity), R.layout.base_url, null, false
                )
                baseUrlBinding.etBaseUrl.setText(ApiProvider.baseUrl)
                // Each text view gets its own click handler built over the same binding, so the
                // handlers act on the one form shown in the dialog.
                baseUrlBinding.tvLocalDev.setOnClickListener(LocalDevUrlFiller(baseUrlBinding))
                baseUrlBinding.tvLocal.setOnClickListener(LocalUrlFiller(baseUrlBinding))

                if (h5Url.isNotBlank()) {
                    baseUrlBinding.etH5Url.setText(h5Url)
                }
                baseUrlBinding.tvH5Dev.setOnClickListener(H5DevUrlFiller(baseUrlBinding))
                baseUrlBinding.tvH5Local.setOnClickListener(H5LocalUrlFiller(baseUrlBinding))
                baseUrlBinding.tvH5Local2.setOnClickListener(H5Local2UrlFiller(baseUrlBinding))

                DialogBuilder(activity).also {
                    it.setTitle("请输入服务器地址")
                    it.setView(baseUrlBinding.root)
                    it.cancelable = true
                    // The confirm button saves through SaveBaseUrlLambda. Cancel does nothing, and
                    // the dialog can also be dismissed, so startup then waits with no further
                    // step.
                    it.setConfirmButton(listener = SaveBaseUrlLambda(activity, baseUrlBinding))
                    it.setCancelButton(listener = WelcomeNoOpAction)
                }.show()
            } else {
                activity.viewModel.launchWithLoading(false) { activity.viewModel.fetchBaseUrl() }
            }
        }

        /**
         * The request must be complete before CurrentUserLoader runs, because the loader is
         * launched last and reads the view model's request.
         */
        fun startPreload(activity: WelcomeActivity) {
            activity.binding.progressBar.visibility = View.VISIBLE
            ApiProvider.init()
            activity.viewModel.request.apply {
                deviceInfo = DeviceUtils.getDeviceInfo(activity)
                // Example: if no fix with a city has arrived yet this launch, the JSON saved under
                // "location" by an earlier launch is parsed. If nothing was saved, an empty
                // LocationInfo is sent.
                locationInfo = if (activity.locationInfo.cityOfGPS.isBlank()) {
                    MyApp.getPrefs().getString("location", "").let {
                        if (it.isNullOrBlank()) {
                            LocationInfo()
                        } else {
                            JsonUtils.fromJsonString(it, LocationInfo::class.java)
                        }
                    }
                } else {
                    activity.locationInfo
                }
                baiduPushChannelId = AppData.baiduPushChannelId
                apkInfo = InstallInfo.getApkInfo(activity)
            }
            Timber.d("deviceInfo:%s", activity.viewModel.request.deviceInfo)
            Timber.d("locationInfo:%s", activity.viewModel.request.locationInfo)
            activity.viewModel.launchWithLoading { CurrentUserLoader(activity.viewModel).load() }
        }

        /**
         * The dialog and binding are created before the download starts, so the first progress
         * update already has a view to fill. appVersion must be non-null here.
         */
        fun startUpgradeDownload(activity: WelcomeActivity) {

            activity.layoutUpgradeBinding = ProgressBarBinding.inflate(LayoutInflater.from(activity))

            DialogBuilder(activity).also {
                it.setTitle("正在下载")
                it.setMessage("请稍后...")
                it.setView(activity.layoutUpgradeBinding!!.root)
                it.show()
                activity.upgradeDialog = it
            }
            val downloadUrl = activity.appVersion!!.downloadUrl
            activity.viewModel.launchWithLoading(false) { UpgradeDownloader(activity.viewModel).download(downloadUrl) }
        }

        /**
         * Needs AppData.appConfig to be non-null. The page can reach the app through the bridge
         * named "qtJs", and H5ReadyLambda runs when the bridge's ready callback fires.
         */
        fun setupWebView(activity: WelcomeActivity) {
            // Kotlin's infix and binds tighter than !=, so the flag is masked first. Example: a
            // debuggable build has FLAG_DEBUGGABLE (2) set, 2 is not 0, so WebView debugging is
            // enabled; in release builds the mask gives 0 and it stays off.
            WebView.setWebContentsDebuggingEnabled(0 != activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
            val jsBridge = JsBridge()
            jsBridge.readyCallback = H5ReadyLambda(activity)
            activity.binding.webView.settings.javaScriptEnabled = true
            activity.binding.webView.settings.domStorageEnabled = true
            // The page may load local files, but pages opened from file URLs may not reach other
            // files or origins.
            activity.binding.webView.settings.allowFileAccess = true
            activity.binding.webView.settings.allowFileAccessFromFileURLs = false
            activity.binding.webView.settings.allowUniversalAccessFromFileURLs = false
            activity.binding.webView.settings.loadsImagesAutomatically = true
            activity.binding.webView.addJavascriptInterface(jsBridge, "qtJs")
            val url = AppData.appConfig!!.homeUrl
            Timber.d("CONSOLE 加载 $url?from=app")
            UiUtils.showProgress(activity, "数据加载中，请稍后")
            activity.binding.webView.loadUrl(url + "?from=app")
        }
    }

    override fun provideLayoutId() = R.layout.activity_welcome

    override fun getViewModelClass() = WelcomeViewModel::class.java

    override fun init() {

        ApiProvider.checkRootOrXposed()
        ApiLogger.debug("APP 开始启动")

        // Applies only below Android Q, to a launch from a notification whose id differs from the
        // last one seen. Example: the first launch with id 7 while prevNotifyId is 0 stores 7 and
        // finishes; a later launch with id 7 goes through.
        val notifyId = intent.getIntExtra(AppData.notifyIdStr, 0)
        if (notifyId != 0 && notifyId != AppData.prevNotifyId && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Timber.d("android 10 以下，丢弃第一个通知")
            AppData.prevNotifyId = notifyId
            finish()
            return
        }

        Timber.d("notifyId:%d type:%d json:%s", intent.getIntExtra(AppData.notifyIdStr, 0), AppData.startExtra?.type, AppData.startExtra?.json)

        val packageInfo = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
        // longVersionCode exists from Android P; older systems give the int versionCode, widened
        // to Long so both branches log the same way.
        val version: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        Timber.d("app versionCode: %d, app versionName:%s", version, packageInfo.versionName)

        // setShowWhenLocked is called only on O_MR1 and newer, while the window flags below are
        // added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        }
        Timber.d(
            "extra notificationContent:%s\nappData notificationContent:%s",
            intent.getStringExtra("notificationContent"), AppData.notificationContent
        )
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        ApiLogger.debug("开始申请权限")
        // READ_PHONE_STATE and INTERNET are requested as required, and the rest as optional.
        // Granting runs PermissionGrantedLambda, while cancelling runs FinishLambda with this
        // activity.
        PermissionRequestBuilder(this).apply {
            setMessage("App需要设备唯一标识号才能使用")
            setPermissions(
                listOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET
                )
            )
            setOptionalPermissions(
                listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE
                )
            )
            setOnGranted(PermissionGrantedLambda(this@WelcomeActivity))
            setOnCancel(FinishLambda(this@WelcomeActivity))
        }.askPermissions()

        // Null results and fixes without a city are ignored, and the client keeps polling. The
        // first fix with a city is copied, saved as JSON under "location" for later launches, and
        // stops the client.
        val listener = object : BDAbstractLocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                if (loc == null) return
                if (!loc.city.isNullOrBlank()) {
                    locationInfo.longitude = loc.longitude
                    locationInfo.latitude = loc.latitude
                    locationInfo.provinceOfGPS = loc.province
                    locationInfo.cityOfGPS = loc.city
                    locationInfo.addrStr = loc.addrStr
                    MyApp.getPrefs().edit().putString("location", JsonUtils.toJson(locationInfo)).apply()
                    locationClient.stop()
                }
            }
        }

        locationClient = LocationClient(applicationContext)
        val option = LocationClientOption()
        option.openGps = true
        option.setIsNeedAddress(true) // 地址信息
        option.setCoorType("bd09ll")
        // Requests repeat every 1000 ms until the listener stops the client after a fix that
        // includes a city.
        option.scanSpan = 1000 // 定位间隔

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // When GPS is on, only device sensors are used. Otherwise the client uses high-accuracy
        // mode, which can combine other sources.
        if (gpsProvider) {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors)
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        }

        locationClient.setLocOption(option)
        locationClient.registerLocationListener(listener)
        locationClient.start()

        // The check uses >= so that any value of 100 or more completes startup. whenPreloaded is
        // queued on the main dispatcher, Nav.openHome runs, and finish closes this screen.
        viewModel.progress.observe(this, Observer {
            val progressValue = it
            binding.setProgressValue(progressValue)
            if (progressValue >= 100) {
                GlobalScope.launch(Dispatchers.Main) { whenPreloaded(this@WelcomeActivity) }
                Nav.openHome()
                // Opened by a call notification: the parked call starts once home is open.
                AppData.startExtra?.takeIf { it.type == StartExtra.TYPE_CALL }?.let { Handler(Looper.getMainLooper()).post(CallNotifyRunnable(it.json)) }
                finish()
            }
        })

        // Typed as Response<Any> to match resultEvent; the observer casts each value to Response
        // again.
        viewModel.resultEvent.observe(this, ResponseObserver<Response<Any>>(this))

        viewModel.responses.observe(this, Observer<UpgradeProgress> {

            // Null updates are skipped. The binding gets every other update before its state is
            // checked, so the bar also shows the last value before a finish or a failure.
            it ?: return@Observer
            layoutUpgradeBinding?.setProgressState(it)

            // state 1: download finished, state 2: download failed
            if (it.state == 1) {
                upgradeDialog?.dismiss()
                // outputFile must be set whenever state is 1, or the !! throws.
                val file = it.outputFile!!
                Timber.d("安装apk " + file.absolutePath)
                val intent = Intent(Intent.ACTION_VIEW)
                // From Android N a content URI from FileProvider (authority package name plus
                // ".fileprovider") is passed with a read grant. Older versions pass the file URI
                // and start the installer in a new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val contentUri = FileProvider.getUriForFile(
                        this@WelcomeActivity,
                        "${App.context.packageName}.fileprovider",
                        file
                    )
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                // The app exits right after handing the APK to the installer, so no screen of the
                // old version stays open.
                AppExitManager.exitApp()

            } else if (it.state == 2) {
                DialogBuilder(this).also {
                    it.setTitle("下载失败")
                    it.setMessage("请重试...")
                    // The failure dialog hands both choices to the welcome actions; it does not
                    // start the download again itself.
                    it.setConfirmButton(listener = WelcomeEnterAction(this))
                    it.setCancelButton(listener = WelcomeCloseAction(this))
                }.show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // isInitialized covers the early return in init. isStarted is checked because the listener
        // may already have stopped the client after its first fix with a city.
        if (::locationClient.isInitialized) {
            if (locationClient.isStarted) {
                locationClient.stop()
            }
        }
    }
}
