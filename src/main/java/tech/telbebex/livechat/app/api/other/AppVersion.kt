/*
 * Decides whether the installed app must, may or need not be upgraded by comparing a server
 * version code with the installed package's code. checkUpgrade reads the installed code and hands
 * it to doCheckUpgrade; every path also stores its result in upgrade.
 */
package tech.telbebex.livechat.app.api.other

import android.content.pm.PackageManager
import android.os.Build
import app.application.App
import app.log.Logger2

data class AppVersion(
    val enable: Boolean = true,
    val versionCode: Long = 10000L,
    val h5Version: Int = 0,
    val description: String = "版本更新",
    val downloadUrl: String = ""
) {
    companion object {
        const val UPGRADE_NONE: Int = 1
        const val UPGRADE_FORCE: Int = 2
        const val UPGRADE_OPTIONAL: Int = 3
    }

    /**
     * Holds the last computed result; it is declared outside the constructor, so equals, copy and
     * hashCode ignore it.
     */
    var upgrade = UPGRADE_NONE

    @Throws(PackageManager.NameNotFoundException::class)
    fun checkUpgrade(): Int {
        if (!enable) {
            upgrade = UPGRADE_NONE
            return UPGRADE_NONE
        } else {
            val pm = App.context.packageManager
            val pi =
                pm.getPackageInfo(App.context.packageName, 0)
            // longVersionCode exists only from API 28; older devices use the int versionCode.
            val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                pi.versionCode.toLong()
            }
            Logger2.debug(
                "server versionCode:%d, app versionCode: %d, app versionName:%s",
                versionCode,
                appVersionCode,
                pi.versionName
            )
            return this.doCheckUpgrade(appVersionCode)
        }
    }

    /**
     * Codes are read as major*10000 + minor*100 + patch, so 10203 is 1.2.3; a server code not
     * above code means no upgrade.
     */
    fun doCheckUpgrade(code: Long): Int {
        if (this.versionCode <= code) {
            upgrade = UPGRADE_NONE
            return UPGRADE_NONE
        } else {
            val versionV1 = this.versionCode / 10000L
            val versionV2 = (this.versionCode / 100L - versionV1 * 100L)
            val versionV3 = this.versionCode % 100L
            val appV1 = code / 10000L
            val appV2 = (code / 100L - appV1 * 100L)
            val appV3 = code % 100L
            Logger2.debug(
                "v1:%d v2:%d v3: %d appV1:%d appV2:%d appV3:%d",
                versionV1,
                versionV2,
                versionV3,
                appV1,
                appV2,
                appV3
            )
            // A higher server major or minor forces the upgrade; server 10203 against app 10201
            // differs only in patch, so it is optional.
            if (!(versionV1 <= appV1 && versionV2 <= appV2)) {
                upgrade = UPGRADE_FORCE
                return UPGRADE_FORCE
            } else {
                upgrade = UPGRADE_OPTIONAL
                return UPGRADE_OPTIONAL
            }
        }
    }

}
