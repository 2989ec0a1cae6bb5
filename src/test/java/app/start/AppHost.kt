package app.start

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import app.runtime.CrashHandler
import app.runtime.CrashReporter
import stubs.server.ApiServer
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.MyApp
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.time.Duration

/**
 * Plays the host's part for the app under Robolectric (`@LooperMode(INSTRUMENTATION_TEST)`, `MyApp` from the
 * manifest): it launches the activities that the app starts, answers permission prompts as a user who allows,
 * calls the page's bridge where Robolectric's WebView runs no script, and prints what the app shows.
 */
object AppHost {
    /**
     * The server belongs to the app it was made for. A new test's app gets a new server through
     * the setter, which stops the old one.
     */
    private var current: ApiServer? = null
    private var currentFor: Application? = null

    /** The app's API stand-in, on loopback (`-Dserver.port` or a free port); each test's app gets a fresh one. */
    var server: ApiServer
        get() = current?.takeIf { currentFor === app } ?: ApiServer(Integer.getInteger("server.port", 0)).start().also { server = it }
        set(value) {
            current?.stop()
            current = value
            currentFor = app
        }
    private var previousApp: Application? = null

    val app: Application get() = RuntimeEnvironment.getApplication()
    val activities = CopyOnWriteArrayList<Activity>()
    private val seenDialogs = HashSet<Dialog>()
    private var seenToasts = 0
    private val loadedUrls = HashMap<WebView, String>()
    /**
     * One thread serves the whole JVM and is never quit. Bridge calls run on it one at a time, off
     * the main looper, as WebView's own bridge calls do.
     */
    private val javaBridge by lazy { Handler(HandlerThread("JavaBridge").apply { start() }.looper) }

    /**
     * While set (a test's call screens are up), [onMain] posts its block and moves the clock a frame at a time until
     * it has run, as a device's would pass: `runOnMainSync` refuses ("Runnable is not in the queue", which kills the
     * main looper) while a shown view's traversal barrier waits for a frame that the still clock never brings.
     */
    @Volatile
    var framesPass = false

    fun <T> onMain(block: () -> T): T {
        val task = FutureTask(block)
        // On the main thread, posting and waiting would block the very thread that has to run the
        // task, so there it always runs synchronously.
        if (!framesPass || Looper.myLooper() == Looper.getMainLooper()) {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(task)
            return task.get()
        }
        Handler(Looper.getMainLooper()).post(task)
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (true) {
            try {
                return task.get(10, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                if (System.nanoTime() > end) throw e
                // Each 10 ms wait without a result moves the clock one 16 ms frame. After 20 s the
                // TimeoutException goes to the caller.
                ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            }
        }
    }

    /** Points the app at the stand-in (the code's own setting) and opens the launcher activity. */
    fun launch(baseUrl: String = server.baseUrl()): Activity {
        ApiProvider.baseUrl = baseUrl
        // A device starts the app in a fresh process; here the tests' apps follow one another in one JVM, where the
        // app's statics outlive them. This app gets a fresh EventBus: the static one keeps the subscribers of the
        // tests before (their models answer this test's frames, which carry the same call ids), and its main-thread
        // poster stops for good if its pending message is lost between tests. MyApp.onCreate registered this app on
        // the old one. The crash handler that the app before installed on its main looper is installed on this one's.
        if (previousApp !== app) {
            // The old bus is taken before the drop, because only it can say whether MyApp.onCreate
            // registered this app.
            val old = EventBus.getDefault()
            dropEventBus()
            if (old.isRegistered(app)) EventBus.getDefault().register(app)
        }
        previousApp?.takeIf { it !== app }?.let {
            // The flag is cleared so that start installs the handler again on this app's main
            // looper. This is skipped on the JVM's first launch.
            CrashHandler.installed = false
            onMain { CrashHandler.start(CrashReporter()) }
        }
        previousApp = app
        framesPass = false
        activities.clear()
        resumedActivity = null
        seenDialogs.clear()
        seenToasts = 0
        loadedUrls.clear()
        otherApps.clear()
        app.registerActivityLifecycleCallbacks(Screens)
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * Ends the test's app as the end of its process would (tests on `MyApp` call it after each test), so that nothing
     * of it runs on the main looper while Robolectric resets that looper and sets up the next test's app: MyApp's
     * keep-alive timer would go on poking the home page's web view (a frame scheduled during the reset loses its
     * message, the Choreographer waits for it for good, and no screen of the next test gets its first traversal:
     * windowFocusChanged finds no view root), and the app's EventBus would hand its late network errors to its
     * splash's model, whose dialog, built while the next app is being created, deadlocked with Robolectric's set-up.
     */
    fun end() {
        // The timer is cancelled first so that nothing new is posted while the looper drains
        // below.
        MyApp.timer?.cancel()
        dropEventBus()
        InstrumentationRegistry.getInstrumentation().waitForIdleSync()
    }

    /**
     * This clears EventBus's static default, so the next getDefault() builds a fresh bus.
     */
    private fun dropEventBus() =
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)

    /**
     * The start comes from outside an activity, so the platform needs NEW_TASK. The call returns
     * once the activity is up.
     */
    fun start(intent: Intent): Activity =
        InstrumentationRegistry.getInstrumentation().startActivitySync(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** The intents that the app sent to other apps, which the host took in [step]. */
    val otherApps = java.util.concurrent.CopyOnWriteArrayList<Intent>()

    /** One turn of the host: starts what the app asked to start, prints new dialogs, toasts and page loads. */
    fun step() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // An implicit intent is resolved first. If nothing resolves, it counts as another
            // app's intent.
            val component = intent.component ?: intent.resolveActivity(app.packageManager)
            if (component == null || component.packageName != app.packageName) {
                println("[host] intent for another app: $intent ${intent.data ?: ""}")
                otherApps.add(intent)
                continue
            }
            start(intent.setComponent(component))
        }
        onMain {
            for (dialog in ShadowDialog.getShownDialogs()) {
                // add returns false for a dialog already printed, so each shown dialog is printed
                // only once.
                if (dialog.isShowing && seenDialogs.add(dialog)) {
                    println("[dialog] " + texts(dialog.window!!.decorView).joinToString(" | "))
                }
            }
            // Only the latest toast's text is printed, even if several toasts were shown since the
            // last step.
            if (seenToasts < ShadowToast.shownToastCount()) {
                seenToasts = ShadowToast.shownToastCount()
                println("[toast] " + ShadowToast.getTextOfLatestToast())
            }
            for (activity in activities) {
                for (web in views(activity.window.decorView, WebView::class.java)) {
                    val url = shadowOf(web).lastLoadedUrl
                    // put returns the previous URL, so a page load is printed only when the URL
                    // changes for that web view.
                    if (url != null && loadedUrls.put(web, url) != url) {
                        println("[page] ${activity.javaClass.simpleName} loads $url")
                    }
                }
            }
        }
    }

    /** Runs the host until [done] holds, or fails after [seconds]. */
    fun waitUntil(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            // The step runs before the check, so screens that the app asked for are started before
            // done is judged.
            step()
            if (onMain(done)) return
            if (System.nanoTime() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * The start: the launcher activity, its permission prompt allowed, the splash's flow against the stand-in, the
     * page's `qtJs.onReady()` once the hidden web view has loaded `homeUrl?from=app`; ends on the home screen.
     */
    fun runToHome(): Activity {
        val welcome = launch()
        allowPermissions(welcome)
        val web = webView(welcome)
        waitUntil("the splash's page") { shadowOf(web).lastLoadedUrl == server.homeUrl() + "?from=app" }
        // Robolectric's WebView runs no script, so the page's ready call is made by hand.
        callPage(web, "qtJs", "onReady")
        waitUntil("the home screen") { resumed()?.javaClass?.simpleName == "MainWebViewActivity" }
        return resumed()!!
    }

    /** Answers the permission prompt of [activity] as a user who allows all that it asks. */
    fun allowPermissions(activity: Activity) {
        waitUntil("the permission prompt") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // The permissions are granted in the shadow first, so permission checks made after the
        // result agree with it.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        onMain {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
    }

    /**
     * This is volatile because lifecycle callbacks write it on the main thread while the test
     * thread reads it.
     */
    @Volatile
    private var resumedActivity: Activity? = null

    fun resumed(): Activity? = resumedActivity

    fun webView(activity: Activity): WebView = onMain { views(activity.window.decorView, WebView::class.java).first() }

    fun lastUrl(web: WebView): String? = onMain { shadowOf(web).lastLoadedUrl }

    /** Calls the page's bridge [name] method [method] on the JavaBridge thread, as the page's script does. */
    fun callPage(web: WebView, name: String, method: String, vararg args: Any?): Any? {
        val bridge = onMain { shadowOf(web).getJavascriptInterface(name) } ?: fail("no $name on the page")
        // Methods are matched by name, arity and the annotation. Among overloads of the same
        // arity, the first in reflection order wins, and that order is unspecified.
        val target = bridge!!.javaClass.methods.first {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        val task = FutureTask { target.invoke(bridge, *args) }
        javaBridge.post(task)
        // A bridge method that throws surfaces here as an ExecutionException. The wait lasts at
        // most 20 s.
        return task.get(20, TimeUnit.SECONDS)
    }

    /** The texts that a dialog or screen shows, in layout order. */
    fun texts(root: View): List<String> =
        views(root, TextView::class.java).filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    fun latestDialog(): Dialog? = onMain { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } }

    /** Clicks the shown view with [text] in the latest dialog. */
    fun click(text: String) {
        onMain {
            val dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
            val view = views(dialog.window!!.decorView, TextView::class.java).first { it.isShown && it.text == text }
            println("[host] click $text")
            view.performClick()
        }
    }

    /**
     * The walk is depth-first with each parent before its children, which gives layout order.
     */
    fun <T : View> views(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(root)) found.add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(views(root.getChildAt(i), type))
        return found
    }

    private object Screens : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) {
            activities.add(activity)
            println("[screen] ${activity.javaClass.simpleName} opens ${activity.intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}")
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
            println("[screen] ${activity.javaClass.simpleName} closes")
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            resumedActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            // A late pause of an older screen must not clear the screen that has resumed since.
            if (resumedActivity === activity) resumedActivity = null
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }
}
