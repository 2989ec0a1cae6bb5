/*
 * Process-wide helpers built on App.context: lazily cached Resources, package name and display
 * metrics, unit and resource lookups, one shared progress HUD and toasts. The HUD lives in a
 * single field, so showProgress closes any earlier one before creating another, and
 * dismissProgress clears the field.
 */
package app.nav

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.application.App
import com.kaopiz.kprogresshud.KProgressHUD

object UiUtils {

    /**
     * 延迟初始化的 Resources 对象
     */
    private val resourcesLazy = lazy { App.context.resources }

    /**
     * 延迟初始化的包名对象
     */
    val packageNameLazy = lazy { App.context.packageName }

    /**
     * 延迟初始化的 DisplayMetrics 对象
     */
    val displayMetricsLazy = lazy { getResources().displayMetrics }

    /**
     * 获取 Resources 对象
     */
    fun getResources(): Resources {
        return resourcesLazy.value
    }

    /**
     * 将 dp 转换为 px
     */
    fun dpToPx(dp: Int): Int {
        val density = getResources().displayMetrics.density
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 gives 27.5 plus
        // 0.5, so 28 px.
        return (dp * density + 0.5f).toInt()
    }

    /**
     * 获取指定 id 的颜色
     */
    fun getColor(id: Int): Int {
        return getResources().getColor(id)
    }

    /**
     * 获取指定 id 的 Drawable
     */
    fun getDrawable(id: Int): Drawable {
        // The null theme means theme attributes in the drawable are not resolved against any
        // theme.
        return getResources().getDrawable(id, null)
    }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(resources: Resources): Int {
        // The status bar height is looked up by name in the system package. When no such resource
        // exists, the id is 0 and the method returns 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var height = 0
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

    private var progressDialog: KProgressHUD? = null

    /**
     * 显示弹窗
     */
    fun showProgress(context: Context, message: String) {
        dismissProgress()

        // The HUD is cancellable, so a user can close it while the field still holds it;
        // dismissProgress checks this.
        progressDialog = KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel(message)
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show()
    }

    /**
     * 隐藏弹窗
     */
    fun dismissProgress() {

        progressDialog?.let {
            // The isShowing check skips dismissing a HUD the user already cancelled. The field is
            // cleared either way.
            if (it.isShowing) {
                it.dismiss()
            }
            progressDialog = null
        }
    }

    /**
     * 吐司
     */
    fun showToast(msg: String?, length: Int = Toast.LENGTH_SHORT) {
        // Uses the application context, so it works without an activity in hand.
        Toast.makeText(App.context, msg, length).show()
    }

}
