/*
 * Tests AppVersion's upgrade rule on version codes that read as major, minor and patch, e.g. 10203
 * for 1.2.3. doCheckUpgrade compares against a given installed code. checkUpgrade compares against
 * the manifest's code and also stores its answer in upgrade.
 */
package tech.telbebex.livechat.app.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.telbebex.livechat.app.api.other.AppVersion

@RunWith(RobolectricTestRunner::class)
class AppVersionTest {
    @Test
    fun upgradeIsForcedForMajorOrMinorAndOptionalForPatch() {
        assertEquals(AppVersion.UPGRADE_NONE, AppVersion(versionCode = 10203).doCheckUpgrade(10203))
        // An installed build newer than the offered one (1.3.0 against 1.2.3) needs no upgrade.
        assertEquals(AppVersion.UPGRADE_NONE, AppVersion(versionCode = 10203).doCheckUpgrade(10300))
        // Only the patch is newer (1.2.5 over 1.2.3), so the upgrade is optional; a newer minor or
        // major version, below, forces it.
        assertEquals(AppVersion.UPGRADE_OPTIONAL, AppVersion(versionCode = 10205).doCheckUpgrade(10203))
        assertEquals(AppVersion.UPGRADE_FORCE, AppVersion(versionCode = 10300).doCheckUpgrade(10203))
        assertEquals(AppVersion.UPGRADE_FORCE, AppVersion(versionCode = 20000).doCheckUpgrade(10999))
    }

    @Test
    fun checkUpgradeComparesWithTheInstalledPackage() {
        // The manifest's versionCode is 10000 (1.0.0).
        assertEquals(AppVersion.UPGRADE_NONE, AppVersion(versionCode = 10000).checkUpgrade())
        val version = AppVersion(versionCode = 20000)
        assertEquals(AppVersion.UPGRADE_FORCE, version.checkUpgrade())
        assertEquals(AppVersion.UPGRADE_FORCE, version.upgrade)
        // With enable false, an equal code gives UPGRADE_NONE.
        assertEquals(AppVersion.UPGRADE_NONE, AppVersion(enable = false, versionCode = 10000).checkUpgrade())
    }
}
