/*
 * Process-wide holder for device-specific media settings, combining built-in model lists with a
 * config fetched from the server. init must run first: it keeps the application context and loads
 * the last saved values from preferences. fetchIfExpired then starts a ConfigFetcher thread that
 * requests the config over HTTP, parses the JSON into the fields and saves them back. The fetching
 * flag and lastFetchTime limit how often that happens, and the query methods combine list
 * membership with the fetched values.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.ServerAddress;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class RtcConfigManager {
    /**
     * Matched with List.contains, so the model string must be equal, including case.
     */
    public static final List<String> SPECIAL_MODELS = Arrays.asList("MI 8", "MI 5s", "MI 5s Plus", "Nexus 6P",
            "OE106", "OPPO R9s", "vivo X7", "BAH-W09", "oi118 V18 Pro", "vivo X9s Plus", "MI 5X", "LLD-AL00",
            "PCRM00", "S3", "MI CC 9 Meitu Edition", "OPPO R9s Plus", "HWI-AL00", "vivo X21i A", "vivo x9puls",
            "SM-G9750", "SHT-W09", "MI NOTE PRO", "vivo X20A", "BND-AL10", "V1913A",
            "MI PAD 4 PLUS", "MI PAD 4", "vivo X7Plus", "ANE-AL00", "vivoY7s", "LYA-AL00",
            "V1818CA", "Mi Note 3", "LLD-AL10", "V1901A", "vivo X6S A");

    public static final List<String> SOFT_AEC_MODELS = Arrays.asList("V1913A", "ANE-AL00");

    public static final Map<String, Integer> RESOLUTION_ALIGNMENT_BY_MODEL = new HashMap<String, Integer>() {{
        put("SCH-I959", 16);
        put("DUK-AL20", 32);
        put("STF-AL00", 32);
    }};

    public static String TAG = "RTCConfigHelper";
    public static String PREFS_NAME = "com.qiniu.droid.rtc.config";
    public static String KEY_AUDIO_SAMPLE_RATE = "audioSampleRate";
    public static String KEY_RESOLUTION_ALIGNMENT = "resolutionAlignmentForMediaCodec";
    public static String KEY_WEBRTC_SOFT_AEC = "webrtcSoftAec";

    public Context appContext;
    public SharedPreferences prefs;
    public long lastFetchTime;
    /**
     * -1 means no value has been saved or received.
     */
    public int audioSampleRate;
    public int resolutionAlignment;
    public boolean softAecEnabled;
    public String overrideModel;
    /**
     * volatile because the fetch thread clears it while fetchIfExpired reads it on another thread.
     */
    public volatile boolean fetching = false;

    public static RtcConfigManager instance = null;
    public boolean initialized = false;

    /**
     * synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized RtcConfigManager getInstance() {
        if (instance == null) {
            instance = new RtcConfigManager();
        }
        return instance;
    }

    private void loadConfig() {
        // Defaults of -1 and false apply when nothing was ever saved.
        this.audioSampleRate = prefs.getInt(KEY_AUDIO_SAMPLE_RATE, -1);
        this.resolutionAlignment = prefs.getInt(KEY_RESOLUTION_ALIGNMENT, -1);
        this.softAecEnabled = prefs.getBoolean(KEY_WEBRTC_SOFT_AEC, false);
    }

    private void saveConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_AUDIO_SAMPLE_RATE, this.audioSampleRate);
        editor.putInt(KEY_RESOLUTION_ALIGNMENT, this.resolutionAlignment);
        editor.putBoolean(KEY_WEBRTC_SOFT_AEC, this.softAecEnabled);
        editor.apply();
    }

    private String getModel() {
        // A non-empty overrideModel replaces Build.MODEL both for list lookups and in the request.
        return TextUtils.isEmpty(overrideModel) ? Build.MODEL : overrideModel;
    }

    private void fetchRtcConfig() {
        Logging.d(TAG, "fetchRtcConfigToken()");
        // Without init there is no context, so no request is made.
        if (appContext == null) return;
        Uri.Builder builder = Uri.parse(ServerAddress.getBaseUrl(appContext) + "/v3/config/android").buildUpon();
        builder.appendQueryParameter("osVersion", Build.VERSION.RELEASE);
        builder.appendQueryParameter("brand", Build.BRAND);
        builder.appendQueryParameter("model", getModel());
        builder.appendQueryParameter("sdkVersion", "3.0.2");
        builder.appendQueryParameter("packageName", DeviceUtils.getPackageName(appContext));

        String url = builder.build().toString();
        if (!TextUtils.isEmpty(overrideModel)) {
            Logging.d(TAG, "fetchRtcConfigToken, " + url);
        }
        HttpConnection connection = new HttpConnection("GET", url, null);
        String response = connection.send(false);
        // null means a transport error or a status other than 200; old values and lastFetchTime
        // stay, so the next fetchIfExpired tries again right away.
        if (response == null) {
            Logging.w(TAG, "fetchRtcConfigToken error, " + connection.getErrorMessage());
            return;
        }
        Logging.d(TAG, "fetchRtcConfigToken success, " + response);
        try {
            JSONObject root = new JSONObject(response);
            // Keys missing from the response fall back to -1 or false and overwrite any earlier
            // values.
            audioSampleRate = root.optInt("audioSampleRate", -1);
            resolutionAlignment = root.optInt("resolutionAlignmentForMediaCodec", -1);
            softAecEnabled = root.optBoolean("enableSoftAec", false);
            // Set only after a successful parse, which is what the expiry check in fetchIfExpired
            // measures from.
            lastFetchTime = System.currentTimeMillis();
            saveConfig();
        } catch (JSONException e) {
            Logging.w(TAG, "fetchRtcConfigToken error, " + e.getMessage());
        }
    }

    public void init(Context context) {
        // Only the first call has an effect; later contexts are ignored.
        if (initialized) return;
        initialized = true;
        Logging.d(TAG, "init()");
        // The application context is kept instead of the given one, so the singleton does not hold
        // an activity.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadConfig();
    }

    public synchronized void fetchIfExpired() {
        if (fetching) return;
        // Fetches when never fetched or more than 5000 ms since the last success: last fetch at
        // 10000 and a call at 14000 skips, a call at 15001 fetches.
        if (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime > 5000) {
            // The flag is raised under the lock before the thread starts, so a second call cannot
            // start another fetch.
            setFetching(true);
            Thread thread = new Thread(new ConfigFetcher());
            thread.start();
        }
    }

    public boolean isSpecialModel() {
        // A fetched 16000 Hz sample rate marks the device special even when its model is not
        // listed.
        return SPECIAL_MODELS.contains(getModel()) || isAudioSampleRate16k();
    }

    public boolean isAudioSampleRate16k() {
        return audioSampleRate == 16000;
    }

    public boolean isSoftAecEnabled() {
        return SOFT_AEC_MODELS.contains(getModel()) || softAecEnabled;
    }

    public int getResolutionAlignment() {
        if (DeviceUtils.isHuawei()) {
            Logging.i(TAG, "Resolution Alignment : 32");
            return 32;
        }
        return 16;
    }

    private void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    /**
     * The fetching flag is raised before the thread starts and kept up around the request, so
     * fetchIfExpired skips starting a second thread while one is pending or running.
     */
    public static class ConfigFetcher implements Runnable {
        private ConfigFetcher() {
        }

        @Override
        public void run() {
            RtcConfigManager.getInstance().setFetching(true);
            RtcConfigManager.getInstance().fetchRtcConfig();
            RtcConfigManager.getInstance().setFetching(false);
        }
    }
}
