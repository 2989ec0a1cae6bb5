/*
 * Starts app screens for web pages, the welcome screen and call invitations. Each launcher uses
 * AppExitManager.currentActivity as the context; if it is null, it falls back to App.context and
 * adds FLAG_ACTIVITY_NEW_TASK. startCall parses the call JSON and then does one of two things: it
 * posts a notification that reopens WelcomeActivity with the JSON kept in AppData.startExtra, or
 * it starts a call screen directly. Calls whose rtc equals Call.RTC_QINIU open the dialog
 * activities, and every other rtc opens the full call activities. Each call screen receives the
 * raw JSON under the "callJson" extra.
 */
package app.nav

import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.application.App
import app.call.CallActivity
import app.call.CallViewModel
import app.call2.BaseCallActivity
import app.io.showNotification
import timber.log.Timber
import tech.telbebex.livechat.app.api.StartExtra
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.call.VideoCallActivity
import tech.telbebex.livechat.app.call.VoiceCallActivity
import tech.telbebex.livechat.app.common.MainWebViewActivity
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.dialog.VideoDialogActivity
import tech.telbebex.livechat.app.dialog.VoiceDialogActivity
import tech.telbebex.livechat.app.other.WelcomeActivity

object Nav {

    /**
     * Returns true once an activity accepts the ACTION_VIEW intent. If none is found, it shows
     * `error` as a toast and returns false. The intent is started from the `context` passed in,
     * and no task flag is added here.
     */
    @JvmStatic
    fun openUrl(context: Context, url: String, error: String): Boolean {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
            return true
        } catch (e: ActivityNotFoundException) {
            UiUtils.showToast(error)
            Timber.d("唤起 url:%s 失败", url)
        }
        return false
    }

    @JvmStatic
    fun openWelcome() {
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        // A missing activity only produces a warning, and the launch still goes ahead through the
        // application context.
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", WelcomeActivity::class.java.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            WelcomeActivity::class.java
        )
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only in the fallback case.
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", WelcomeActivity::class.java.simpleName)
    }

    @JvmStatic
    fun openRecharge() {
        // The URL is homeUrl with "/account?from=app" appended, so it never equals homeUrl, and
        // openWebView routes it to WebViewActivity.
        openWebView("${AppData.appConfig!!.homeUrl}/account?from=app", "充值", false)
    }

    @JvmStatic
    fun openHome() {
        // Passing homeUrl unchanged is what makes openWebView choose MainWebViewActivity.
        // AppData.appConfig must already be loaded, or the non-null assertion throws.
        openWebView(AppData.appConfig!!.homeUrl, AppData.appConfig!!.appName, false)
    }

    @JvmStatic
    fun openWebView(url: String, title: String, noQtJs: Boolean) {
        // This is an exact string comparison. A URL that differs from homeUrl only by a trailing
        // slash or a query string opens WebViewActivity instead.
        val activityClass =
            if (url == AppData.appConfig!!.homeUrl) MainWebViewActivity::class.java else WebViewActivity::class.java
        Timber.d("activityClass: ${activityClass.simpleName} url: $url homeUrl: ${AppData.appConfig!!.homeUrl}")

        // The target activity receives these three extras under the keys "url", "title" and
        // "noQtJs".
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putString("title", title)
        bundle.putBoolean("noQtJs", noQtJs)
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", activityClass.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            activityClass
        )
        intent.putExtras(bundle)
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", activityClass.simpleName)
    }

    /**
     * 启动通话
     * @param type 1视频 2语音
     */
    @JvmStatic
    fun startCall(type: Int, callJson: String, fromNotification: Boolean) {
        Timber.d("接到通话邀请%s", callJson)
        // The parsed Call is read only for rtc and type. The original callJson string is what gets
        // forwarded to the notification or the screen.
        val call = JsonUtils.fromJsonString(callJson, Call::class.java)
        if (call.rtc == Call.RTC_QINIU) {
            val title: String
            var content = "邀请你视频"
            val kgMgr = App.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            Timber.d("isKeyguardLocked:%b sdk:%d foreground:%b fromNotification:%b", kgMgr.isKeyguardLocked, Build.VERSION.SDK_INT, AppExitManager.started, fromNotification)
            // 如果来源不是通知，并且锁屏或（Android 10 及以上）应用不在前台，则发送通知
            if (!fromNotification && (kgMgr.isKeyguardLocked || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !AppExitManager.started))) {
                // content defaults to the video text, so any call.type other than TYPE_VOICE is
                // announced as a video invite.
                if (call.type == Call.TYPE_VOICE) {
                    content = "邀请你语音"
                    title = "语音邀请"
                } else {
                    title = "视频邀请"
                }
                // WelcomeActivity picks this extra up after the notification is tapped. Storing it
                // replaces any earlier pending start extra.
                AppData.startExtra = StartExtra(StartExtra.TYPE_CALL, callJson)
                val intent = Intent(App.context, WelcomeActivity::class.java)
                // App.context is not an activity, so NEW_TASK is required here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                Timber.d("发送通知")
                showNotification(App.context, title, content, intent)
                return
            }
            // Only a current activity that is a BaseCallActivity is checked. With any other
            // activity, or none, the new call opens without ending anything.
            val ac = AppExitManager.currentActivity as? BaseCallActivity<*, *>
            if (ac != null) {
                // callState 3 counts as ended. Any other state calls rejectCall on the current
                // call screen and returns without opening anything.
                if ((ac.viewModel as app.call2.CallViewModel).callState != 3) {
                    Timber.e("呼叫未结束，拒绝新呼叫")
                    ac.rejectCall()
                    return
                }
                // The ended screen is finished before the new one starts, so two call screens are
                // not stacked.
                ac.finish()
                Timber.d("结束呼叫，callActivity: %s", ac)
            }
            Timber.d("直接唤起呼叫")
            // The screen is chosen from the `type` argument, while the notification text above
            // uses call.type from the JSON.
            if (type == Call.TYPE_VIDEO) {
                openVideoCallDialog(callJson)
            } else {
                openVoiceCallDialog(callJson)
            }
        } else {
            // This is the same decision as the RTC_QINIU branch, except that it checks for
            // CallActivity with app.call.CallViewModel and opens the full call activities instead
            // of the dialogs.
            val title: String
            var content = "邀请你视频"
            val kgMgr = App.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            Timber.d("isKeyguardLocked:%b sdk:%d foreground:%b fromNotification:%b", kgMgr.isKeyguardLocked, Build.VERSION.SDK_INT, AppExitManager.started, fromNotification)
            // 如果来源不是通知，并且锁屏或（Android 10 及以上）应用不在前台，则发送通知
            if (!fromNotification && (kgMgr.isKeyguardLocked || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !AppExitManager.started))) {
                if (call.type == Call.TYPE_VOICE) {
                    content = "邀请你语音"
                    title = "语音邀请"
                } else {
                    title = "视频邀请"
                }
                AppData.startExtra = StartExtra(StartExtra.TYPE_CALL, callJson)
                val intent = Intent(App.context, WelcomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                Timber.d("发送通知")
                showNotification(App.context, title, content, intent)
                return
            }
            // This branch checks CallActivity, not BaseCallActivity, so an open BaseCallActivity
            // does not block a non-RTC_QINIU invite.
            val ac = AppExitManager.currentActivity as? CallActivity<*, *>
            if (ac != null) {
                if ((ac.viewModel as CallViewModel).callState != 3) {
                    Timber.e("呼叫未结束，拒绝新呼叫")
                    ac.rejectCall()
                    return
                }
                ac.finish()
                Timber.d("结束呼叫，callActivity: %s", ac)
            }
            Timber.d("直接唤起呼叫")
            if (type == Call.TYPE_VIDEO) {
                openVideoCall(callJson)
            } else {
                openVoiceCall(callJson)
            }
        }

    }

    /**
     * The four call launchers differ only in the target activity class. Each one puts the JSON
     * under "callJson" and applies the same context and NEW_TASK fallback as openWebView.
     */
    fun openVoiceCall(callJsonString: String) {

        val bundle = Bundle()
        bundle.putString("callJson", callJsonString)
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", VoiceCallActivity::class.java.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            VoiceCallActivity::class.java
        )
        intent.putExtras(bundle)
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", VoiceCallActivity::class.java.simpleName)
    }

    fun openVideoCall(callJsonString: String) {
        val bundle = Bundle()
        bundle.putString("callJson", callJsonString)
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", VideoCallActivity::class.java.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            VideoCallActivity::class.java
        )
        intent.putExtras(bundle)
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", VideoCallActivity::class.java.simpleName)
    }

    /**
     * Opened for RTC_QINIU calls, both by startCall for incoming invites and by inviteCall after a
     * successful outgoing invite.
     */
    fun openVoiceCallDialog(callJsonString: String) {

        val bundle = Bundle()
        bundle.putString("callJson", callJsonString)
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", VoiceDialogActivity::class.java.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            VoiceDialogActivity::class.java
        )
        intent.putExtras(bundle)
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", VoiceDialogActivity::class.java.simpleName)
    }

    fun openVideoCallDialog(callJsonString: String) {
        val bundle = Bundle()
        bundle.putString("callJson", callJsonString)
        // 如果当前没有activity,那么应该在导航中添加flag: or Intent.FLAG_ACTIVITY_NEW_TASK
        val context = AppExitManager.currentActivity ?: App.context
        if (AppExitManager.currentActivity == null) {
            Timber.w("当前没有activity, %s", VideoDialogActivity::class.java.simpleName)
        }
        val intent = Intent()
        intent.setClass(
            context,
            VideoDialogActivity::class.java
        )
        intent.putExtras(bundle)
        if (AppExitManager.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", VideoDialogActivity::class.java.simpleName)
    }

}
