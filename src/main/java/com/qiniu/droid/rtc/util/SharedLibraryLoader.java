/*
 * Loads optional native libraries by type and reports whether loading worked. One shared instance
 * is created lazily through a holder class. isBeautyLoaded and isAmixLoaded map the type to a name
 * with getSoName and call loadSo each time, so every check is a new load attempt and not a cached
 * result. isBeautyAvailable instead reads a static flag on the beauty library class.
 */
package com.qiniu.droid.rtc.util;

import org.webrtc.Logging;

public class SharedLibraryLoader {

    public enum SoType {
        PL_SO_TYPE_BEAUTY,
        PL_SO_TYPE_AMIX;
    }

    /**
     * Public and non-final; a value containing "/" is loaded by loadSo as a file path, not as a
     * library name.
     */
    public String BEAUTY_SO_NAME = "qndroid_beauty";
    public String AMIX_SO_NAME = "qndroid_amix";

    private SharedLibraryLoader() {
    }

    /**
     * The JVM initializes this holder class once, on first access from getInstance, which makes
     * the instance creation lazy and single.
     */
    public static class SingletonHolder {
        public static final SharedLibraryLoader INSTANCE = new SharedLibraryLoader();
    }

    public static SharedLibraryLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isBeautyLoaded() {
        return loadSo(getSoName(SoType.PL_SO_TYPE_BEAUTY));
    }

    public boolean isAmixLoaded() {
        return loadSo(getSoName(SoType.PL_SO_TYPE_AMIX));
    }

    public String getSoName(SoType type) {
        switch (type) {
            case PL_SO_TYPE_BEAUTY:
                return BEAUTY_SO_NAME;
            case PL_SO_TYPE_AMIX:
                return AMIX_SO_NAME;
            default:
                // Only reached by an enum constant without a case here, so a new SoType needs a
                // matching name.
                throw new IllegalArgumentException("cannot support the so type:" + type);
        }
    }

    public static boolean isBeautyAvailable(boolean printErrorLog) {
        // Logs only when asked to and the flag is false; the flag is returned either way.
        if (printErrorLog && !com.qiniu.droid.beauty.BeautyLibrary.available) {
            Logging.e("SharedLibraryNameHelper", "Beauty is not available");
        }
        return com.qiniu.droid.beauty.BeautyLibrary.available;
    }

    private boolean loadSo(String name) {
        if (name != null) {
            try {
                // A name with "/" goes to System.load as a full path; a bare name goes to
                // System.loadLibrary, which looks it up in the app's library path.
                if (name.contains("/")) {
                    System.load(name);
                } else {
                    System.loadLibrary(name);
                }
                return true;
            } catch (UnsatisfiedLinkError e) {
                Logging.e("SharedLibraryNameHelper", "Load error:" + e.getMessage());
                return false;
            }
        }
        return false;
    }
}
