/*
 * Sets up the application process and turns bus events into UI actions or stored state. onCreate
 * compares the current process name with the package name and returns early for any other process.
 * Event-bus registration, the album loader, the crash handler, the screen on/off receiver and the
 * repeating keep-alive timer therefore exist only in the main process. Chat events are parsed on a
 * background thread and reposted as message events, which the main-thread handler receives. The
 * companion holds process-wide values and a preferences store that is created lazily.
 */
package tech.telbebex.livechat.app.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Process
import app.ui.dialog.DialogBuilder
import app.chat.event.CallEvent
import app.chat.event.ChatEvent
import app.chat.event.MessageEvent
import app.chat.event.parse
import app.chat.event.PopupEvent
import app.chat.event.ReservedEvent
import app.feature.common.GlideImageLoader
import app.keepalive.KeepAliveReceiver
import app.nav.AppExitManager
import app.nav.JsonUtils
import app.nav.Nav
import app.runtime.ActivityTracker
import app.runtime.CrashHandler
import app.runtime.CrashReporter
import app.runtime.KeepAliveTask
import app.application.App
import app.social.RedPacketManager
import app.social.RedPacketWrapper
import com.google.gson.JsonElement
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.user.User
import timber.log.Timber
import java.util.Date
import java.util.Timer

class MyApp : App() {

    private val ids = HashSet<Long>()

    override fun onCreate() {
        super.onCreate()

        AppData.startUpTime = Date()

        // Looks through the running processes for the one whose pid matches this one to learn its
        // name. If none matches, packageName stays empty and the early return below is taken.
        pid = Process.myPid()
        val am = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var packageName = ""
        for (ps in am.runningAppProcesses) {
            if (ps.pid == pid) {
                packageName = ps.processName
            }
        }
        // Secondary processes skip the initialization below
        if (packageName != applicationContext.packageName) {
            Timber.d("${packageName}不用初始化")
            return
        }

        // Cleared at the start of main-process setup.
        ids.clear()
        registerActivityLifecycleCallbacks(ActivityTracker())

        EventBus.getDefault().register(this)


        Album.initialize(AlbumConfig.newBuilder(this)
                .setAlbumLoader(GlideImageLoader()).build())

        CrashHandler.start(CrashReporter())

        // 锁屏、解锁广播只能在代码中注册
        registerReceiver(KeepAliveReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
        // Runs KeepAliveTask at once and then every 10 000 ms on the Timer's own thread. The Timer
        // is kept in the companion.
        timer = Timer().apply { schedule(KeepAliveTask(), 0, 10_000) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ReservedEvent) {
        // This handler always fails
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RedPacketWrapper) {
        val redPacket = event.message

        val now = Date()
        var shouldShow = false

        // Show only a packet that is newer than the stored one and has not ended yet
        RedPacketManager.redPacket?.let {
            if (it.startTime.before(redPacket.startTime)
                && redPacket.endTime.after(now)
            ) {
                shouldShow = true
            }
        } ?: let {
            if (redPacket.endTime.after(now)) {
                shouldShow = true
            }
        }
        // The incoming packet replaces the stored one even when it is not shown, so the next
        // packet is compared against it. For example, with a stored start of 10:00, an incoming
        // start of 09:00 and an end still ahead, nothing is shown, but the 09:00 packet is stored.
        RedPacketManager.redPacket = redPacket

        if (shouldShow) {
            RedPacketManager.showRedPacket()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PopupEvent) {
        val title = "系统提示"
        showDialog(title, event.popupMessage.content)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CallEvent) {
        val message = event.inMessage
        // Protocols other than 100 and 103 are ignored. In both handled cases the body is cast to
        // JsonElement after a non-null assertion.
        when (message.protocol) {
            // incoming call
            100 -> {
                val call = JsonUtils.fromJsonElement(message.body!! as JsonElement, Call::class.java)
                Nav.startCall(call.type, JsonUtils.toJson(call), false)
            }
            // call cancelled
            103 -> {
                val callId = JsonUtils.fromJsonElement(message.body!! as JsonElement, Long::class.java)
                Timber.d("取消呼叫, callId:%d", callId)
                AppData.cancelCall(callId)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ChatEvent) {
        // Runs on a bus background thread because the handler is ASYNC. The parsed message is
        // reposted from an IO coroutine, and the MessageEvent handler below then runs on the main
        // thread.
        val message = parse(event.inMessage)
        GlobalScope.launch(Dispatchers.IO) {
            EventBus.getDefault().post(MessageEvent(message))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Only messages from a system sender become a dialog. Their body is cast to String.
        if (User.isSystemUser(event.message.senderId)) {
            val text = event.message.body as String
            showDialog("系统消息", text)
        }
    }

    fun showDialog(title: String, content: String) {
        // With no current activity there is nothing to host the dialog, so the message is dropped
        // without logging.
        if (AppExitManager.currentActivity == null) {
            return
        }
        Timber.d("展示弹窗消息, content:%s", content)
        val builder = DialogBuilder(AppExitManager.currentActivity!!)
        builder.setTitle(title)
        builder.setMessage(content)
        builder.setPositiveButton("我知道了") {}
        builder.show()
    }

    /**
     * Supplies the initializer for the lazy preferences delegate. As a function type, one shared
     * instance can be passed straight to lazy.
     */
    private class PrefsSupplier : () -> SharedPreferences {
        override fun invoke(): SharedPreferences {
            return App.context.getSharedPreferences("sp_boleme", Context.MODE_PRIVATE)
        }

        companion object {
            val instance = PrefsSupplier()
        }
    }

    companion object PrefsHolder {
        var pid: Int = 0
        var timer: Timer? = null
        var launchTime: Date = Date()
        /**
         * Created on the first getPrefs call from App.context, so it must not be read before that
         * context is set.
         */
        private val sharedPrefs: SharedPreferences by lazy(PrefsSupplier.instance)
        fun getPrefs(): SharedPreferences = sharedPrefs
    }
}
