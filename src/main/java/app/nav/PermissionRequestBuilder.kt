/*
 * Collects required and optional runtime permissions, a message and callbacks through chained
 * setters, then requests them all at once through RuntimePermission. Acceptance goes straight to
 * the granted callback. On denial, a dialog appears only when a required permission was refused:
 * it can ask again, or, for permanently refused ones, open a settings screen chosen by device
 * brand. A refused optional permission alone never blocks the granted callback. The retry button
 * re-enters askPermissions, so one builder can ask repeatedly with the same settings.
 */
package app.nav

import timber.log.Timber

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ui.dialog.DialogBuilder
import app.welcome.FileUtils.openAppSettings
import app.welcome.FileUtils.tryStartActivity
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.RuntimePermission

class PermissionRequestBuilder(private val activity: FragmentActivity) {

    /**
     * These are the required permissions; only they can trigger the explanatory dialog.
     */
    private var permissions = emptyList<String>()
    /**
     * These are requested along with the required list but ignored when deciding whether to show a
     * dialog.
     */
    private var additionalPermissions = emptyList<String>()
    /**
     * Body text of both dialogs; setMessage replaces this default.
     */
    private var message = "此操作需要您同意权限"

    /**
     * This can receive a result in which optional permissions were refused, so callers should
     * inspect it rather than assume everything was granted.
     */
    private var onGranted: ((PermissionResult) -> Unit)? = null
    /**
     * Runs only from the dialog's negative button.
     */
    private var onCancel: (() -> Unit)? = null
    /**
     * Dialog title; nothing in this class reassigns it.
     */
    private var title = "权限申请"

    /**
     * Each setter replaces the previous value and returns this for chaining, so calling one twice
     * keeps the last value.
     */
    fun setPermissions(permissions: List<String>): PermissionRequestBuilder {
        this.permissions = permissions
        return this
    }

    fun setOptionalPermissions(permissions: List<String>): PermissionRequestBuilder {
        this.additionalPermissions = permissions
        return this
    }

    fun setMessage(message: String): PermissionRequestBuilder {
        this.message = message
        return this
    }

    fun setOnGranted(onGranted: (PermissionResult) -> Unit): PermissionRequestBuilder {
        this.onGranted = onGranted
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): PermissionRequestBuilder {
        this.onCancel = onCancel
        return this
    }

    fun askPermissions() {
        // The list is required first, then optional. Nothing removes duplicates, so a permission
        // in both lists is listed twice.
        val askPermissions = ArrayList(permissions)
        for (addition in additionalPermissions) {
            askPermissions.add(addition)
        }


        val permissionArray = askPermissions.toTypedArray().copyOf()
        // A fresh RuntimePermission is made on each call, retries included.
        val runtimePermission = RuntimePermission(activity)
        // Only the entries of permissionArray are requested.
        runtimePermission.request(permissionArray.toList())
        // Full acceptance passes the result straight through to the granted callback.
        runtimePermission.onAccepted { result: PermissionResult ->
            onGranted?.invoke(result)
        }
        // hasDenied is checked first, so when a result holds both kinds of refusal, only the first
        // branch runs. When neither holds anything, no callback runs. Example: with required
        // CAMERA and optional LOCATION, refusing only LOCATION leaves no required match, so
        // onGranted runs.
        runtimePermission.onDenied { result: PermissionResult ->
            if (result.hasDenied()) {
                // A dialog appears only when one of this builder's own permissions is in result.denied;
                // otherwise onGranted still runs from this branch.
                val firstOrNull = permissions.firstOrNull { result.denied.contains(it) }
                if (firstOrNull != null) {
                    DialogBuilder(activity).apply {
                        setTitle(title)
                        setMessage(message)
                        setPositiveButton("重新授权") {
                            // Asking again rebuilds the request and re-asks for both lists,
                            // including permissions already granted.
                            askPermissions()
                        }
                        // Cancelling calls only onCancel; onGranted is not called on this path.
                        setNegativeButton {
                            onCancel?.invoke()
                        }
                        show()
                    }
                } else {
                    onGranted?.invoke(result)
                }
            } else if (result.hasForeverDenied()) {
                // Same rule, checked against result.foreverDenied. Here the positive button opens a settings
                // screen instead of asking again.
                val firstOrNull = permissions.firstOrNull { result.foreverDenied.contains(it) }
                if (firstOrNull != null) {
                    DialogBuilder(activity).apply {
                        setTitle(title)
                        setMessage(message)
                        setPositiveButton("设置权限") {
                            val context: Context = activity
                            // orEmpty keeps a null brand from failing. An empty or unknown brand
                            // reaches the else branch and opens the app settings.
                            val brand = Build.BRAND.orEmpty().lowercase()
                            // vendor-specific permission screens, falling back to the app settings
                            when (brand) {
                                "huawei" -> {
                                    val intent = Intent().apply {
                                        component = ComponentName(
                                            "com.huawei.systemmanager",
                                            "com.huawei.permissionmanager.ui.MainActivity"
                                        )
                                    }
                                    // Falls back to the app settings whenever tryStartActivity
                                    // reports that the intent could not be started.
                                    if (!tryStartActivity(context, intent)) {
                                        Timber.d("打开华为权限设置失败，打开默认的权限设置")
                                        openAppSettings(context)
                                    }
                                }
                                "xiaomi" -> {
                                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                        component = ComponentName(
                                            "com.miui.securitycenter",
                                            "com.miui.permcenter.permissions.PermissionsEditorActivity"
                                        )
                                        // The package extra names this app so that screen can show
                                        // its permissions.
                                        putExtra("extra_pkgname", context.packageName)
                                    }
                                    if (!tryStartActivity(context, intent)) {
                                        // The same intent is reused, keeping its action and extra,
                                        // with only the component swapped for the second
                                        // candidate.
                                        intent.setComponent(
                                            ComponentName(
                                                "com.miui.securitycenter",
                                                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                                            )
                                        )
                                        if (!tryStartActivity(context, intent)) {
                                            Timber.d("打开小米权限设置失败，打开默认的权限设置")
                                            openAppSettings(context)
                                        }
                                    }
                                }
                                "oppo" -> {
                                    val intent = Intent().apply {
                                        component = ComponentName(
                                            "com.coloros.safecenter",
                                            "com.coloros.privacypermissionsentry.PermissionTopActivity"
                                        )
                                    }
                                    // The two component candidates are tried in order before the
                                    // app settings.
                                    if (!tryStartActivity(context, intent)) {
                                        intent.component = ComponentName(
                                            "com.color.safecenter",
                                            "com.color.safecenter.permission.PermissionTopActivity"
                                        )
                                        if (!tryStartActivity(context, intent)) {
                                            openAppSettings(context)
                                        }
                                    }
                                }
                                "meizu" -> {
                                    // Here startActivity is called directly, so any exception,
                                    // such as no matching activity, falls through to the app
                                    // settings.
                                    try {
                                        val intent = Intent("com.meizu.safe.security.SHOW_APPSEC").apply {
                                            addCategory(Intent.CATEGORY_DEFAULT)
                                            putExtra("packageName", context.packageName)
                                        }
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        Timber.e(e, "打开魅族权限设置失败，打开默认的权限设置")
                                        openAppSettings(context)
                                    }
                                }
                                else -> {
                                    openAppSettings(context)
                                }
                            }
                        }
                        setNegativeButton {
                            onCancel?.invoke()
                        }
                        show()
                    }
                } else {
                    onGranted?.invoke(result)
                }
            }
        }
        // ask() comes after every handler is registered, so they are in place when the result
        // arrives.
        runtimePermission.ask()
    }
}
