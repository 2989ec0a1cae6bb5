/*
 * Holds the app's network setup: the base URL, cookie storage, the shared OkHttp client, the
 * Retrofit service interfaces and a user agent that describes the device. init must run before any
 * service field, clearCookies or setCookie is used, because those rely on lateinit properties that
 * only init assigns. loadBaseUrl must run before init, because Retrofit copies baseUrl when it is
 * built. setCookie writes into the same cache and persistor the jar reads, so a cookie added there
 * goes out on later requests. checkRootOrXposed fills xposedStr, which is appended to every user
 * agent.
 */
package tech.telbebex.livechat.app.api

import timber.log.Timber

import android.os.Build
import app.application.App
import app.nav.JsonUtils
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.CookieCache
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cache
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import tech.telbebex.livechat.app.api.call.CallApi
import tech.telbebex.livechat.app.api.chat.ChatApi
import tech.telbebex.livechat.app.api.other.OtherApi
import tech.telbebex.livechat.app.api.social.SocialApi
import tech.telbebex.livechat.app.api.user.UserApi
import tech.telbebex.livechat.app.api.wechat.WeChatApi
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

object ApiProvider {
    const val BASE_URL = "sp_base_url"
    const val H5_URL = "sp_h5_url"
    /**
     * Retrofit reads this only in init. ApiLogger and setCookie read it at each call, so a later
     * change reaches them but not the services.
     */
    var baseUrl = if (AppData.dev) "http://chat-api.example/api/app/" else "http://chat-api.example/api/app/"
    val apiUrls = arrayListOf<String>()

    /**
     * 是否有 xposed or root权限
     */
    var xposedStr = ""

    /**
     * cookie管理
     */
    lateinit var cookieCache: CookieCache
    lateinit var cookiePersistor: CookiePersistor
    lateinit var cookieJar: ClearableCookieJar
    lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit

    //api接口
    lateinit var userApi: UserApi
    lateinit var socialApi: SocialApi
    lateinit var chatApi: ChatApi
    lateinit var otherApi: OtherApi
    lateinit var wechatApi: WeChatApi
    lateinit var callApi: CallApi

    //检测是否有xposed或root
    fun checkRootOrXposed() {
        var isRoot = false
        var isXposed: Boolean
        val stringBuilder = StringBuilder("xposed/")
        try {
            // Throwing here captures the current call stack. If any frame comes from the
            // XposedBridge class, that framework is in the call chain.
            throw Exception("gg")
        } catch (e: Exception) {
            isXposed = false
            for (stackTraceElement in e.stackTrace) {
                if (stackTraceElement.className.contains("de.robv.android.xposed.XposedBridge")) {
                    isXposed = true
                    break
                }
            }
        }
        stringBuilder.append(isXposed).append(" root/")
        var buildTags: String? = null
        // Reads the system property by reflection. Any failure leaves buildTags null, which falls
        // through to the su file check.
        try {
            buildTags =
                Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                    .invoke(null, "ro.secure") as String
        } catch (t: Throwable) {
        }
        // Only when the property reads exactly "0" is root assumed without looking for files.
        // Otherwise root is set if any of the listed su paths exists.
        if (buildTags == null || "0" != buildTags) {
            arrayOf(
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            ).forEach {
                if (File(it).exists()) {
                    isRoot = true
                    return@forEach
                }
            }
        } else {
            isRoot = true
        }
        stringBuilder.append(isRoot)
        xposedStr = stringBuilder.toString()
    }

    fun clearCookies() {
        cookieJar.clear()
    }

    /**
     * 返回 okhttp useragent
     */
    val userAgent: String
        get() {
            // Computed again on every read, so it always reflects the current startup time, user
            // id and xposedStr. A null startUpTime gives an empty field after "startUp/".
            val packageInfo = App.context.packageManager.getPackageInfo(
                App.context.packageName,
                0
            )
            return StringBuilder().append("Android ").append(Build.VERSION.RELEASE)
                .append('/').append(packageInfo.versionName).append(' ')
                .append(Build.BRAND).append('/').append(Build.PRODUCT).append('/')
                .append(Build.MODEL).append('/').append(Build.ID).append(" startUp/")
                .append(AppData.startUpTime?.let {
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.CHINA
                    ).format(it)
                } ?: "").append(" pid/").append(MyApp.pid).append(" userId/")
                .append(AppData.getUserId()).append(' ').append(xposedStr)
                .toString()
        }

    fun init() {
        val cacheFile = File(
            App.context.cacheDir,
            "responses"
        )
        // The response cache may grow to 1 GiB.
        val cache = Cache(cacheFile, 1024 * 1024 * 1024L)
        cookieCache = SetCookieCache()
        cookiePersistor = SharedPrefsCookiePersistor(App.context)
        cookieJar = PersistentCookieJar(cookieCache, cookiePersistor)

        // In OkHttp, LogInterceptor runs as a network interceptor and so sees each network
        // request. ExceptionInterceptor runs as an application interceptor, once per call around
        // the whole chain.
        okHttpClient = OkHttpClient.Builder()
            .addNetworkInterceptor(LogInterceptor)
            .addInterceptor(ExceptionInterceptor)
            .cookieJar(cookieJar)
            .cache(cache)
            .dns(XDns(5L))
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()

        // Retrofit uses the first converter that accepts a type. Scalars is listed first so String
        // bodies stay plain text, and everything else goes to Gson.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonUtils.gson))
            .client(okHttpClient)
            .build()

        callApi = retrofit.create(CallApi::class.java)
        userApi = retrofit.create(UserApi::class.java)
        socialApi = retrofit.create(SocialApi::class.java)
        chatApi = retrofit.create(ChatApi::class.java)
        otherApi = retrofit.create(OtherApi::class.java)
        wechatApi = retrofit.create(WeChatApi::class.java)
    }


    fun loadBaseUrl() {
        // An empty or missing stored value keeps the current baseUrl.
        MyApp.getPrefs().getString(BASE_URL, "")?.let {
            if (it.isNotEmpty()) {
                baseUrl = it
                Timber.d("baseUrl : %s", baseUrl)
            }
        }
    }

    /**
     * Returns the stored value even when it is empty. AppData.h5Url is only replaced when the
     * stored value is non-empty.
     */
    fun loadH5Url(): String {
        val h5Url = MyApp.getPrefs().getString(H5_URL, "")
        h5Url?.let {
            if (it.isNotEmpty()) {
                AppData.h5Url = it
                Timber.d("h5Url : %s", it)
            }
        }
        return h5Url!!
    }

    fun saveBaseUrl(spUrl: String) {
        // Empty input is ignored, so any previously saved URL stays. apply writes in the
        // background.
        if (spUrl.isNotEmpty()) {
            MyApp.getPrefs().edit().putString(BASE_URL, spUrl).apply()
        }
    }

    fun saveH5Url(url: String) {
        if (url.isNotEmpty()) {
            MyApp.getPrefs().edit().putString(H5_URL, url).apply()
        }
    }

    fun setCookie(setCookie: String) {
        // Parses the header against the scheme and host of baseUrl. A header that cannot be parsed
        // gives null and is dropped.
        val cookie = Cookie.parse(
            getOrigin(baseUrl).toHttpUrl(),
            setCookie
        )
        if (cookie != null) {
            // Writes go straight to both the in-memory cache and the persistent store, so the
            // cookie lasts across restarts. The log line then shows what the jar would send to
            // that origin.
            cookieCache.addAll(listOf(cookie))
            cookiePersistor.saveAll(listOf(cookie))
            Timber.d(cookieJar.loadForRequest(getOrigin(baseUrl).toHttpUrl()).toString())
        }
    }

    /**
     * 截取url的协议和host
     * @param url 原始地址
     */
    private fun getOrigin(url: String): String {
        val end = url.indexOf("://")
        if (end == -1) {
            return url
        }
        val newUrl = url.indexOf("/", end + 3)
        if (newUrl == -1) {
            return url
        }
        return url.substring(0, newUrl)
    }
}
