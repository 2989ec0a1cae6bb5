/*
 * Static helpers that read device, display, package and build facts from Android. They also build
 * a DNS manager, decode and measure bitmaps, and do small string and number conversions. Most
 * methods stand alone: getDeviceName chains filterBrand and stripControlChars, the scaled decoders
 * call computeSampleSize after a bounds-only decode, and getGlEsMajorVersion relies on
 * extractMajorVersion. No state is kept between calls.
 */
package com.qiniu.droid.rtc.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.http.DnspodFree;
import com.qiniu.android.dns.local.AndroidDnsServer;
import com.qiniu.android.dns.local.Resolver;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;

public final class DeviceUtils {

    /**
     * Uses the default display's current size, so the answer follows the present rotation; a
     * square display counts as not landscape because the comparison is strict.
     */
    public static boolean isLandscape(Context context) {
        Point size = getScreenSize(context);
        return size.x > size.y;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getSize(size);
        return size;
    }

    public static int getGlEsMajorVersion(Context context) {
        int reqGlEsVersion = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo()
                .reqGlEsVersion;
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x00030001 gives 3; an undefined value is reported as major version 1.
        return (reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED) ? extractMajorVersion(reqGlEsVersion) : 1;
    }

    public static String getPackageName(Context context) {
        try {
            // Looks up this app's own package; if the lookup throws NameNotFoundException the
            // method returns an empty string rather than null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isTestingEnvEnabled(Context context) {
        // Reads a flag from a private preferences file, giving false when the file or key does not
        // exist yet.
        SharedPreferences prefs = context.getSharedPreferences("com.qiniu.rtn.testing", Context.MODE_PRIVATE);
        return prefs.getBoolean("QNRTCTestingEnvEnabled", false);
    }

    public static DnsManager createDnsManager(Context context) {
        Resolver customerResolver = null;
        try {
            // If the fixed address cannot be turned into an InetAddress, the IOException is only
            // printed and construction continues with the other resolvers.
            customerResolver = new Resolver(InetAddress.getByName("223.5.5.5"), 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        IResolver hr = new DnspodFree("119.29.29.29", 3);
        IResolver lr = AndroidDnsServer.defaultResolver(context);
        // Resolvers are listed in order: the fixed-address resolver, the HTTP-based DnspodFree
        // resolver, then the system's own resolver from the context.
        return new DnsManager(NetworkInfo.normal, new IResolver[]{customerResolver, hr, lr});
    }

    public static void checkCondition(boolean condition) {
        if (!condition) {
            // AssertionError is an Error, not an Exception, so callers' catch (Exception) blocks
            // do not swallow a failed check.
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static boolean isHuawei() {
        // Calling equalsIgnoreCase on the literal means a null MANUFACTURER gives false instead of
        // throwing.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static long randomAbsLong() {
        return Math.abs(new Random().nextLong());
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context short-circuits to false; the check uses this process's pid and uid, so it
        // reports what the running app holds.
        return context != null && context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String decodeBase64(String base64Str) {
        byte[] base64;
        String result;

        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which turns into a
            // null result; decoded bytes become text with the platform default charset.
            base64 = Base64.decode(base64Str.getBytes(), Base64.DEFAULT);
            result = new String(base64);
        } catch (IllegalArgumentException e) {
            result = null;
        }
        return result;
    }

    public static String stripControlChars(String str) {
        StringBuilder sb = new StringBuilder();
        int i;
        int n = str.length();
        for (i = 0; i < n; i++) {
            int code = str.charAt(i);
            if (code > 31 && code < 127) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    public static String generateId() {
        Random random = new Random();
        // Appends a random value from 0 to 998 straight after the millisecond time with no
        // separator, so millis 1000 and random 42 give "100042" and the length varies.
        return "" + System.currentTimeMillis() + random.nextInt(999);
    }

    /**
     * @return null:brand is illegal;otherwise:brand is ok
     */
    public static String filterBrand(final String brand, final String model) {
        // Lowercased with the default locale so the prefix and contains checks below ignore case.
        final String brandLC = brand.toLowerCase(Locale.getDefault());
        if (brandLC.startsWith("unknown")
                || brandLC.startsWith("alps")
                || brandLC.startsWith("android")
                || brandLC.startsWith("sprd")
                || brandLC.startsWith("spreadtrum")
                || brandLC.startsWith("rockchip")
                || brandLC.startsWith("wondermedia")
                || brandLC.startsWith("mtk")
                || brandLC.startsWith("mt65")
                || brandLC.startsWith("nvidia")
                || brandLC.startsWith("brcm")
                || brandLC.startsWith("marvell")) {
            return null;
        }
        // A brand already inside the model name is dropped so getDeviceName does not repeat it:
        // brand "Abc" with model "ABC 5" returns null.
        if (model.toLowerCase(Locale.getDefault()).contains(brandLC)) {
            return null;
        }
        return brand;
    }

    public static Point getImageSize(String url) {
        BitmapFactory.Options decodeBoundsOpts = new BitmapFactory.Options();
        decodeBoundsOpts.inJustDecodeBounds = true;
        // In bounds-only mode no pixels are allocated and only outWidth and outHeight are filled;
        // if the file cannot be decoded they stay at -1.
        BitmapFactory.decodeFile(url, decodeBoundsOpts);
        return new Point(decodeBoundsOpts.outWidth, decodeBoundsOpts.outHeight);
    }

    public static String getDeviceName() {
        final String model_ = Build.MODEL.trim();
        String manufacturer_ = Build.MANUFACTURER.trim();
        // MANUFACTURER is tried first; when filterBrand rejects it, BRAND gets the same check, and
        // if that is rejected too only the model is used.
        manufacturer_ = filterBrand(manufacturer_, model_);

        if (TextUtils.isEmpty(manufacturer_)) {
            manufacturer_ = Build.BRAND.trim();
            manufacturer_ = filterBrand(manufacturer_, model_);
        }

        // Spaces become underscores after stripping, so manufacturer "Abc" and model "Z 10" give
        // "Abc_Z_10".
        return stripControlChars(((manufacturer_ == null) ? "" : manufacturer_ + " ") + model_).replace(" ", "_");
    }

    public static String getSystemInfo() {
        return stripControlChars(("os version:" + Build.VERSION.RELEASE + ", Android SDK_INT:" + Build.VERSION.SDK_INT + ", SoC Hardware:" +
                Build.HARDWARE).trim());
    }

    public static double divide(double value1, double value2, int scale) {
        // Going through Double.toString keeps the shortest decimal form, so 0.1 stays exactly 0.1
        // instead of its long binary expansion.
        BigDecimal bigDecimal1 = new BigDecimal(Double.toString(value1));
        BigDecimal bigDecimal2 = new BigDecimal(Double.toString(value2));
        double result = 0;
        try {
            // ROUND_DOWN truncates toward zero, so divide(2, 3, 2) gives 0.66; a zero divisor
            // throws ArithmeticException, which is caught and leaves the result at 0.
            result = bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_DOWN).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int computeSampleSize(int oWidth, int oHeight, int rWidth, int rHeight) {
        float oRatio = (float) oWidth / oHeight;
        float rRatio = (float) rWidth / rHeight;
        // Divides along the side that is relatively longer than the request, e.g. 4000x3000
        // against 800x800: ratio 1.33 > 1, so 4000 / 800 = 5; integer division truncates, and a
        // source smaller than the request gives 0.
        return oRatio > rRatio ? oWidth / rWidth : oHeight / rHeight;
    }

    public static Point getResourceSize(Resources res, int resId) {
        BitmapFactory.Options decodeBoundsOpts = new BitmapFactory.Options();
        decodeBoundsOpts.inJustDecodeBounds = true;
        // Same bounds-only trick as getImageSize, applied to a resource id.
        BitmapFactory.decodeResource(res, resId, decodeBoundsOpts);
        return new Point(decodeBoundsOpts.outWidth, decodeBoundsOpts.outHeight);
    }

    public static Bitmap decodeResourceScaled(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = null;
        // With a non-positive width or height the options stay null and the resource is decoded at
        // full size.
        if (width > 0 && height > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inScaled = true;
            // inJustDecodeBounds must be turned off again after the first pass, or the second
            // decode would also return no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        }
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeFileScaled(String path, int width, int height) {
        BitmapFactory.Options options = null;
        if (width > 0 && height > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inScaled = true;
            // Two passes as in decodeResourceScaled: bounds first, then the real decode with the
            // computed sample size.
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (width > 0 && height > 0) {
            // createScaledBitmap returns a new filtered bitmap and leaves the input as it is;
            // non-positive sizes return the input unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    public static ByteBuffer bitmapToBuffer(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // Four bytes per pixel in a direct little-endian buffer, e.g. 100x50 allocates 20000
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * bitmap.getHeight() * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Pixels are copied only for ARGB_8888; any other config returns the newly allocated
        // buffer without pixel data.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            // copyPixelsToBuffer advances the position to the end, so it is reset to 0 for readers
            // to start at the first pixel.
            bitmap.copyPixelsToBuffer(buffer);
            ((Buffer) buffer).position(0);
        }
        return buffer;
    }

    public static int extractMajorVersion(int glEsVersion) {
        // Masks the upper 16 bits and shifts them down: 0x00030002 gives 0x00030000, then 3.
        return (glEsVersion & 0xffff0000) >> 16;
    }
}
