/*
 * Gathers hardware and OS identifiers from Build, Settings and TelephonyManager into a DeviceInfo
 * and derives a hashed device fingerprint. The permission-guarded reads (IMEI, subscriber id,
 * serial) fall back to an empty string on SecurityException. A device without phone permission
 * therefore still yields a result, with blanks in those slots. getDeviceInfo calls
 * getDeviceFingerprint, getAndroidId and getImei, and the fingerprint itself reuses the latter
 * two.
 */
package app.nav

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import app.install.InstallInfo
import java.security.MessageDigest
import java.util.Locale
import tech.telbebex.livechat.app.api.user.DeviceInfo

object DeviceUtils {
    @SuppressLint("HardwareIds")
    fun getDeviceInfo(context: Context): DeviceInfo {
        // Arguments are positional, so they follow the DeviceInfo constructor order. The last one
        // joins fifteen Build fields, with no separator, into one raw string.
        return DeviceInfo(
                getDeviceFingerprint(context),
                "${Build.BRAND}_${Build.MODEL}",
                "Android_${Build.VERSION.RELEASE}",
                getAndroidId(context),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Build.getSerial exists only from API 26 and needs a permission; older
                    // releases or a refusal give an empty string.
                    try { Build.getSerial() } catch (e: SecurityException) { "" }
                } else {
                    ""
                },
                getImei(context),
                try {
                    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).subscriberId
                        ?: ""
                } catch (e: SecurityException) {
                    ""
                },
                InstallInfo.getApkInfo(context).apkSeq,
                Build.ID,
                Build.MODEL,
                Build.ID + Build.DISPLAY + Build.PRODUCT +
                    Build.DEVICE + Build.BOARD + Build.MANUFACTURER +
                    Build.BRAND + Build.MODEL + Build.BOOTLOADER + Build.HARDWARE +
                    Build.TYPE + Build.TAGS + Build.FINGERPRINT +
                    Build.HOST + Build.USER
        )
    }

    @SuppressLint("HardwareIds")
    fun getDeviceFingerprint(context: Context): String {
        // The hash input is Android id, IMEI, serial and, only when non-blank, the build
        // fingerprint, joined without separators.
        val sb = StringBuilder()
        sb.append(getAndroidId(context))
        sb.append(getImei(context))
        sb.append(try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial()
            } else {
                ""
            }
        } catch (e: SecurityException) {
            ""
        })
        if (!Build.FINGERPRINT.isNullOrBlank()) {
            sb.append(Build.FINGERPRINT)
        }

        val data = sb.toString().toByteArray()
        val m: MessageDigest
        var s = ""
        try {
            m = MessageDigest.getInstance("MD5")
            m.update(data)
            val bytes = m.digest()
            if (bytes.isNotEmpty()) {
                val sb1 = StringBuilder("")
                bytes.forEach {
                    // Masking with 0xff makes negative bytes positive, so -1 becomes ff.
                    // Single-digit results such as a get a leading 0, so each byte yields two
                    // characters.
                    val hex = Integer.toHexString(0xff and it.toInt())
                    if (hex.length < 2) {
                        sb1.append(0)
                    }
                    sb1.append(hex)
                }
                s = sb1.toString()
            }
        } catch (e: Exception) {
        }
        // The result is 32 uppercase hex characters, or an empty string if hashing threw.
        return s.uppercase(Locale.CHINA)
    }

    @SuppressLint("HardwareIds")
    fun getImei(context: Context): String {
        try {
            // Only SecurityException is caught, and a null device id becomes an empty string.
            return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        } catch (e: SecurityException) {}
        return ""
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        // Any exception while reading gives an empty string.
        return try {
            Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            ""
        }
    }
}
