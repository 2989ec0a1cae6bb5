/*
 * Loads the install-time ApkInfo once per process and keeps it in cachedApkInfo. It reads the
 * saved JSON from preferences, or else asks ApkInfoReader. A blank installInfo is filled from the
 * clipboard, and the result is saved back before it is cached.
 */
package app.install

import timber.log.Timber

import android.content.Context
import app.io.getClipboardText
import app.nav.ApkInfoReader
import app.nav.JsonUtils
import tech.telbebex.livechat.app.api.ApkInfo
import tech.telbebex.livechat.app.app.MyApp

object InstallInfo {
    /**
     * Volatile so the unlocked read in getApkInfo sees an instance that another thread published
     * inside the lock.
     */
    @Volatile
    var cachedApkInfo: ApkInfo? = null
    fun getApkInfo(context: Context): ApkInfo {
        var info = cachedApkInfo
        if (info != null) {
            return info
        }
        // Re-checked under the lock so two first callers racing here don't both load, read the
        // clipboard and save.
        synchronized(InstallInfo::class.java) {
            return if (cachedApkInfo == null) {
                val apkInfoJson = MyApp.getPrefs().getString("INSTALL_APK_INFO", "")!!
                if (apkInfoJson.isNotBlank()) {
                    info = JsonUtils.fromJsonString(apkInfoJson, ApkInfo::class.java)
                    Timber.d("从sp读取 $info")
                    if (info == null) {
                        info = ApkInfo()
                    }
                } else {
                    info = ApkInfoReader.getApkInfo()
                    Timber.d("从apk读取 $info")
                }
                if (info!!.installInfo.isNullOrBlank()) {
                    info!!.installInfo = getClipboardText(context)
                    Timber.d("剪切板installInfo: ${info!!.installInfo}")
                }
                Timber.d("apkInfo: $info")
                // Saved before the INSTALLED check, so the stored JSON keeps installInfo even when
                // the cached copy gets it blanked below.
                MyApp.getPrefs().edit().putString("INSTALL_APK_INFO", JsonUtils.toJson(info)).apply()
                if (MyApp.getPrefs().getBoolean("INSTALLED", false)) {
                    info!!.installInfo = ""
                    Timber.d("已经安装过 apkInfo: $cachedApkInfo")
                }
                cachedApkInfo = info
                info!!
            } else {
                cachedApkInfo!!
            }
        }
    }
}
