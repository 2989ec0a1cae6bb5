/*
 * Drives the welcome screen's startup work. checkUpgrade asks the server for the app version and
 * clears caches when the H5 version rises. It then either hands the version data to the UI through
 * resultEvent or starts preLoad. loadAppConfig fills AppData.appConfig, applies APK-specific
 * overrides, then initialises MobSDK. preLoad runs the preference and beauty-setting jobs
 * concurrently and posts a percentage to progress as each one is awaited. Outcomes reach the UI as
 * protocol codes on resultEvent, and EventBus network-exception events map to code 2.
 */
package app.welcome

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import androidx.lifecycle.MutableLiveData
import app.application.App
import app.base.BaseViewModel
import app.install.InstallInfo
import app.log.Logger2
import app.nav.soundEnabled
import app.nav.vibrateEnabled
import app.nav.ApkInfoReader
import com.mob.MobSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.telbebex.livechat.app.api.ApiExceptionEvent
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.other.AppVersion
import tech.telbebex.livechat.app.api.other.GetApkConfigRequest
import tech.telbebex.livechat.app.api.other.VersionCheck
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import java.util.concurrent.atomic.AtomicInteger

class WelcomeViewModel : BaseViewModel() {

    val request = GetRequest()

    /**
     * Divisor for advanceProgress; preLoad sets it before any job is awaited, so advanceProgress
     * must not run while it is still 0.
     */
    private var totalSteps: Int = 0
    /**
     * Count of finished preload steps, reset to 0 by each preLoad call so a repeated preload
     * restarts from zero.
     */
    private var completedSteps = AtomicInteger(0)
    /**
     * Percentage from 0 to 100, posted with postValue because updates come from coroutines.
     */
    val progress = MutableLiveData(0)
    val responses =  MutableLiveData<UpgradeProgress>()




    override fun register() {
        isRegistered = true
        super.register()
        launchWithLoading(false) {

        }
    }

    suspend fun checkUpgrade() {
        // versionName can be null; the request below sends an empty string in that case.
        val apkInstallVerCode =  App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName
        val apkPackage = InstallInfo.getApkInfo(App.context)
        val versionCheckRequest = VersionCheck(appVersion = apkInstallVerCode ?: "", apkInfo = apkPackage)
        val appVersionRep = ApiProvider.otherApi.getAppVersion(versionCheckRequest)
        if (appVersionRep.isSuccess) {
            val h5Version = appVersionRep.data!!.h5Version
            // The stored value defaults to 0, so any positive server version triggers the clear on
            // first run; e.g. stored 4 and server 5 stores 5 and deletes both cache directories.
            if (h5Version > MyApp.getPrefs().getInt("h5Version", 0)) {
                //更新H5版本号 及清空缓存
                MyApp.getPrefs().edit().putInt("h5Version", h5Version).apply()
                App.context.apply {
                    FileUtils.deleteRecursively(cacheDir)
                    FileUtils.deleteRecursively(externalCacheDir)
                }.run { Logger2.log("h5Version upgrade clear cache") }
            }
            // Upgrade info goes to the UI as protocol 1; any other state goes straight to
            // preloading, so preLoad is not started when an upgrade is offered.
            val upgradeState = appVersionRep.data!!.checkUpgrade()
            // 升级状态为 2 或 3 时把版本信息交给界面，否则预加载
            if (upgradeState == AppVersion.UPGRADE_FORCE || upgradeState == AppVersion.UPGRADE_OPTIONAL)
                resultEvent.postValue(Response.protocol(1, appVersionRep.data))
            else
                preLoad()
        }
    }

    /**
     * 更新加载进度
     */
    fun advanceProgress() {
        completedSteps.addAndGet(1)
        // With totalSteps 3, the first step gives 1*100/3 = 33 through integer division.
        Logger2.log("progress: ${completedSteps.get() * 100 / totalSteps}")
        progress.postValue(completedSteps.get() * 100 / totalSteps)
    }

    /**
     * 加载apk配置信息
     */
    private suspend fun getApkConfig() {
        val apkInfo = ApkInfoReader.getApkInfo()
        val inviteUid = apkInfo.inviteUid
        // Without an invite uid no request is made, and the config from loadAppConfig is kept
        // unchanged.
        if (inviteUid.isNullOrBlank()) {
            return
        }
        val apkConfigRep = ApiProvider.otherApi.getApkConfig(
            GetApkConfigRequest(
                App.context.packageName,
                apkInfo.inviteUid
            )
        )
        if (apkConfigRep.isSuccess) {
            Logger2.log("获取apkConfig完成 ${apkConfigRep.data}")
            // Relies on AppData.appConfig already being set by loadAppConfig, which calls this
            // only after a successful fetch.
            AppData.appConfig!!.appName = apkConfigRep.data!!.appName
            AppData.appConfig!!.homeUrl = apkConfigRep.data!!.homeUrl
            AppData.appConfig!!.upgrade = apkConfigRep.data!!.upgrade
            AppData.appConfig!!.mobConfig = apkConfigRep.data!!.mobConfig
            AppData.appConfig!!.qqAppId = apkConfigRep.data!!.qqAppId
            AppData.appConfig!!.wechatAppId = apkConfigRep.data!!.weChatAppId
            AppData.appConfig!!.wechatSecret = apkConfigRep.data!!.weChatSecret
            AppData.appConfig!!.agreementUrl = apkConfigRep.data!!.agreementUrl
            AppData.appConfig!!.privacyUrl = apkConfigRep.data!!.privacyUrl

        }
    }

    /**
     * 获取美颜设置
     */
    private suspend fun getBeautySetting() {
        val response = ApiProvider.otherApi.getBeautySetting()
        Logger2.log("获取美颜配置完成")
        // On failure or a null payload the previous AppData.beautySetting stays in place.
        if (response.isSuccess && response.data!=null){
            AppData.beautySetting = response.data!!
        }
    }

    /**
     * 加载App配置信息
     */
    suspend fun loadAppConfig() {
        val appConfigrep = ApiProvider.otherApi.getAppConfig()
        if (appConfigrep.isSuccess) {
            AppData.appConfig = appConfigrep.data!!
            if (AppData.appConfig!!.agoraAppId.isNullOrEmpty()){
                AppData.appConfig!!.agoraAppId = "YOUR_AGORA_APP_ID"
            }
            // The async job is awaited at once, so this suspends until the APK overrides are
            // applied, before MobSDK.init and the h5Url override run.
            coroutineScope {
                val d1 = async {
                    getApkConfig()
                }
                d1.await()
            }
            // 秒验开关 (mobConfig) 已定: MobSDK 取得应用 context
            MobSDK.init(App.context)
            // Applied after the APK config, so a non-blank AppData.h5Url wins over the homeUrl the
            // APK config set.
            if (!AppData.h5Url.isNullOrBlank()) {
                AppData.appConfig!!.homeUrl = AppData.h5Url
            }
            Logger2.log("加载App配置完成 ${AppData.appConfig}")
        }

    }

    /**
     * 预加载
     */
    fun preLoad() {
        ApiLogger.debug("开始预加载")
        completedSteps.set(0)
        launchWithLoading(false) {
            coroutineScope {
                try {

                    val awaits = arrayOf(
                        async {
                            // Reads each flag with a default of true and writes it back, so the
                            // key exists in preferences after the first launch.
                            soundEnabled = MyApp.getPrefs().getBoolean("isSound", true)
                            MyApp.getPrefs().edit().putBoolean("isSound", soundEnabled).apply()
                            vibrateEnabled = MyApp.getPrefs().getBoolean("isVibrate", true)
                            MyApp.getPrefs().edit().putBoolean("isVibrate", vibrateEnabled).apply()
                           val soundPool = SoundPool.Builder()
                               .setMaxStreams(10)
                               .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_SYSTEM).build())
                               .build()
                            soundPool.release()
                            Logger2.log("记载音频文件完成")
                        },
                        async {
                            getBeautySetting()
                        },
                    )
                    totalSteps = 3
                    // Protocol 4 is posted before any job is awaited, so the UI hears of the start
                    // while the jobs are still running.
                    resultEvent.postValue(Response.protocol(4))
                    // Jobs are awaited in array order, so progress advances in that order even if
                    // the second job finishes first.
                    for (job in awaits) {
                        job.await()
                        advanceProgress()
                    }
                    ApiLogger.debug("预加载完成")
                } catch (e: Throwable) {
                    Logger2.error(e)
                    resultEvent.postValue(Response.protocol(2))
                }
            }
        }
    }

    // 接收网络异常的通知，提示显示异常信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: ApiExceptionEvent) {
        // setValue is allowed because the subscription is delivered on the main thread.
        resultEvent.setValue(Response.protocol(2))
    }


}
