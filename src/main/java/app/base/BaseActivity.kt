/*
 * Base class for the app's activities, with a fixed order in onCreate. It first finishes a
 * duplicate launcher entry, then locks portrait, registers the activity in
 * AppExitManager.activities and styles the status bar. Next it optionally creates the ViewModel
 * with its error and loading observers, inflates the data binding, and finally calls init().
 * onResume and onPause keep AppExitManager.currentActivity and the floating view on the visible
 * activity, and onDestroy unregisters the activity and closes its dialogs.
 */
package app.base

import timber.log.Timber

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import app.call2.BaseCallActivity
import app.chat.event.sendWebSocket
import app.nav.AppExitManager
import app.nav.DialogHolder
import app.nav.UiUtils.dismissProgress
import app.nav.UiUtils.showProgress
import app.nav.UiUtils.showToast
import app.social.RedPacketManager
import com.imuxuan.floatingview.FloatingView
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.chat.Message

/**1. 封装通用方法并对子类开放接口
2. 和ViewModelFactory协作，初始化该Activity的ViewModel
先根据getViewModelClass初始化ViewModel，绑定基础处理器（异常、loading），再初始化DataBinding
 */
abstract class BaseActivity<M : BaseViewModel,B : ViewDataBinding> : AppCompatActivity() {
    /**
     * Assigned only when getViewModelClass returns a class; if it returns null, reading this
     * throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel : M
    /**
     * Assigned in onCreate before init(), so init and every later callback can use it.
     */
    lateinit var binding: B

    /**
     * The default null means no ViewModel, and no error or loading observers are attached.
     */
    open fun getViewModelClass(): Class<M>?{
        return null
    }

    /**
     * Passed to DataBindingUtil.setContentView, so it must be a data binding layout whose
     * generated binding type is B.
     */
    abstract fun provideLayoutId(): Int

    /**
     * Runs last in onCreate, after viewModel and binding are set; it is skipped when onCreate
     * returns early.
     */
    open fun init(){

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不是任务栈根部却以启动器方式进入时，直接结束当前activity
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action){
            Timber.d("用户返回App")
            ApiLogger.info("用户返回App")
            finish()
            // Returning skips registration, binding and init; onDestroy still runs later and
            // removes this activity from the list.
            return
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Locks on the shared list itself, as onDestroy does, so adds and removes from different
        // activities don't interleave.
        synchronized(AppExitManager.activities) { AppExitManager.activities.add(this) }

        // 设置状态栏颜色，并使用深色状态栏图标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            window.statusBarColor = resources.getColor(R.color.component_color, null)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // Assigning replaces all other system UI flags, leaving only the dark status bar
            // icons.
            decorView.systemUiVisibility = option
        }

        /**
         * 根据getViewModelClass返回的类创建ViewModel
         */
        getViewModelClass()?.let {
            // The provider is scoped to this activity and builds the instance through
            // ViewModelFactory.
            viewModel = ViewModelProvider(this, ViewModelFactory).get(it)

            // Every posted error is first reported over the websocket as message type 502 carrying
            // its text, then shown as a long toast.
            viewModel.responseLiveData.observe(this) {
                Timber.d("系统错误" + it.toString())
                sendWebSocket(
                    Message(
                        502,
                        "系统错误： $it"
                    )
                )
                // 通话页面的超时和结束错误不弹提示
                if (this@BaseActivity is BaseCallActivity<*, *> && (it.code == Response.CODE_ERR_API || it.code == Response.CODE_ERR_EXCEPTION)){
                    return@observe
                }
                showToast(it.message, Toast.LENGTH_LONG)
            }

            // True shows the progress dialog and false dismisses it, so the ViewModel must post
            // false to hide it.
            viewModel.loadingLiveData.observe(this) {
                if (it) {
                    Timber.d("loading")
                    showProgress(this, "数据处理中")
                }
                else {
                    Timber.d("hide loading")
                    dismissProgress()
                }
            }
        }

        // Runs after the observers are attached; lifecycleOwner lets LiveData expressions in the
        // layout refresh themselves.
        binding = DataBindingUtil.setContentView(this, provideLayoutId())
        binding.lifecycleOwner = this

        init()
    }

    override fun onDestroy() {
        synchronized(AppExitManager.activities) { AppExitManager.activities.remove(this) }
        dismissProgress()
        // The shared DialogHolder dialog is dismissed and cleared, so it is not kept alive after
        // this activity is gone.
        DialogHolder.dialog?.dismiss()
        DialogHolder.dialog = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Normally the old activity pauses before the new one resumes, so the new activity's
        // onResume leaves itself as current.
        AppExitManager.currentActivity = null

        // 从当前activity的容器上移除浮窗
        FloatingView.get().detach(this)

        Timber.d("$this onPause")
    }

    override fun onResume() {
        super.onResume()

        AppExitManager.currentActivity = this

        // 把浮窗挂到当前activity的容器上
        FloatingView.get().attach(this)

        // Called on every resume of any subclass, not only on first launch.
        RedPacketManager.onActivityResume()
        Timber.d("$this onResume")
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

}
