/*
 * Asks the server about the app version, using the installed package's version name and install
 * info. When a newer h5Version arrives it clears the caches. If an upgrade is offered it shows a
 * dialog on the current activity's UI thread. Accepting it fills the shared UpgradeViews holder
 * with a progress dialog and then starts the APK download on an IO coroutine. A failed response
 * ends the check silently.
 */
package app.runtime

import timber.log.Timber

import android.view.LayoutInflater
import app.install.InstallInfo
import app.ui.binding.ProgressBarBinding
import app.ui.dialog.DialogBuilder
import app.nav.AppExitManager
import app.nav.UiUtils
import app.application.App
import app.welcome.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.other.AppVersion
import tech.telbebex.livechat.app.api.other.VersionCheck
import tech.telbebex.livechat.app.app.MyApp

object UpgradeChecker {
    suspend fun checkUpgrade() {
        val packageInfo = App.context.packageManager.getPackageInfo(
            App.context.packageName, 0
        )
        val installInfo = InstallInfo.getApkInfo(App.context)
        val versionCheck = VersionCheck(appVersion = packageInfo.versionName ?: "", apkInfo = installInfo)
        val versionResponse = ApiProvider.otherApi.getAppVersion(versionCheck)
        if (!versionResponse.isSuccess) return
        // A successful response is assumed to carry data; a null body throws here.
        val version: AppVersion = versionResponse.data!!
        val h5Version = MyApp.getPrefs().getInt("h5Version", 0)
        // Example: stored 3 and server 5 means 5 is saved first and both cache directories are
        // deleted; a later check with 5 clears nothing.
        if (version.h5Version > h5Version) {
            MyApp.getPrefs().edit().putInt("h5Version", version.h5Version).apply()
            val context = App.context
            FileUtils.deleteRecursively(context.cacheDir)
            FileUtils.deleteRecursively(context.externalCacheDir)
            Timber.d("h5Version upgrade clear cache")
        }
        when (version.checkUpgrade()) {
            // 2 and 3 offer the upgrade dialog, anything else means the app is up to date
            AppVersion.UPGRADE_FORCE, AppVersion.UPGRADE_OPTIONAL -> {
                // Without a current activity nothing is shown. The activity is read again inside
                // the runnable because it may change before the UI thread runs it.
                AppExitManager.currentActivity?.runOnUiThread {
                    val activity = AppExitManager.currentActivity ?: return@runOnUiThread
                    DialogBuilder(activity).apply {
                        title("版本升级")
                        content(version.description)
                        positive("升级") {
                            val downloadUrl = version.downloadUrl
                            val currActivity = AppExitManager.currentActivity ?: return@positive
                            // The binding and dialog are kept in UpgradeViews rather than locals,
                            // so code outside this callback can reach them while the download
                            // runs.
                            UpgradeViews.layoutUpgradeBinding = ProgressBarBinding.inflate(LayoutInflater.from(currActivity))
                            val dialogActivity = AppExitManager.currentActivity!!
                            UpgradeViews.dialog = DialogBuilder(dialogActivity).apply {
                                title("正在下载")
                                content("请稍后...")
                                contentView(UpgradeViews.layoutUpgradeBinding!!.root)
                                show()
                            }
                            // The download runs in a new scope owned by no activity or ViewModel,
                            // so closing the dialog's screen does not cancel it.
                            CoroutineScope(Dispatchers.IO).launch {
                                ApkDownloadJob.download(downloadUrl)
                            }
                        }
                        negative("先不升级") { }
                        show()
                    }
                }
            }
            else -> {
                AppExitManager.currentActivity?.runOnUiThread { UiUtils.showToast("已是最新版本，不用升级") }
            }
        }
    }
}
