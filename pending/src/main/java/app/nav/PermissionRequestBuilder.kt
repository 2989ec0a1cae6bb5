package app.nav

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ui.dialog.DialogBuilder
import app.welcome.openAppSettings
import app.welcome.tryStartActivity
import i.m.d.d

/**
 * Fluent builder: every setter returns this so calls chain, and nothing is requested until
 * askPermissions runs.
 */
class PermissionRequestBuilder(private val activity: d) {

    private var permissions = emptyList<String>()
    private var additionalPermissions = emptyList<String>()
    private var message = "此操作需要您同意权限"

    private var onGranted: ((j.g.b.a.b) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var title = "权限申请"

    fun setPermissions(permissions: List<String>): PermissionRequestBuilder {
        this.permissions = permissions
        return this
    }

    fun setMessage(message: String): PermissionRequestBuilder {
        this.message = message
        return this
    }

    fun setOnGranted(onGranted: (j.g.b.a.b) -> Unit): PermissionRequestBuilder {
        this.onGranted = onGranted
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): PermissionRequestBuilder {
        this.onCancel = onCancel
        return this
    }

    fun askPermissions() {
        // Copied so that appending additionalPermissions never changes the list passed to
        // setPermissions.
        val askPermissions = ArrayList(permissions)
        for (addition in additionalPermissions) {
            askPermissions.add(addition)
        }


        val permissionArray = askPermissions.toTypedArray().copyOf()
        val runtimePermission = j.g.b.a.c(activity)
        // Cleared before filling, so only the entries of permissionArray end up in it.
        runtimePermission.b.clear()
        runtimePermission.b.addAll(permissionArray.toList())
        runtimePermission.d.add(j.g.b.a.f.c { result: j.g.b.a.b ->
            onGranted?.invoke(result)
        })
        j.g.b.a.f.b(runtimePermission).a_4.c.add(j.g.b.a.f.a { result: j.g.b.a.b ->
            if (result.a()) {
                // A dialog appears only when one of this builder's own permissions is in result.c;
                // otherwise onGranted still runs from this branch.
                val firstOrNull = permissions.firstOrNull { result.c.contains(it) }
                if (firstOrNull != null) {
                    DialogBuilder(activity).apply {
                        setTitle(title)
                        setMessage(message)
                        setPositiveButton("重新授权") {
                            // Retry runs the whole request again and registers fresh callbacks
                            // each time.
                            askPermissions()
                        }
                        setNegativeButton {
                            onCancel?.invoke()
                        }
                        show()
                    }
                } else {
                    onGranted?.invoke(result)
                }
            } else if (result.b()) {
                // Same rule, checked against result.b. Here the positive button opens a settings
                // screen instead of asking again.
                val firstOrNull = permissions.firstOrNull { result.b.contains(it) }
                if (firstOrNull != null) {
                    DialogBuilder(activity).apply {
                        setTitle(title)
                        setMessage(message)
                        setPositiveButton("设置权限") {
                            val context: Context = activity
                            // orEmpty covers a null BRAND, and lowercasing lets brands match
                            // regardless of case.
                            val brand = Build.BRAND.orEmpty().toLowerCase()
                            // vendor-specific permission screens, falling back to the app settings
                            when (brand) {
                                "huawei" -> {
                                    val intent = Intent().apply {
                                        component = ComponentName(
                                            "com.huawei.systemmanager",
                                            "com.huawei.permissionmanager.ui.MainActivity"
                                        )
                                    }
                                    // Vendor screens are tried by explicit component. When
                                    // tryStartActivity returns false, the next candidate or the
                                    // standard app settings screen opens.
                                    if (!tryStartActivity(context, intent)) {
                                        s.a.a.d.a("打开华为权限设置失败，打开默认的权限设置")
                                        openAppSettings(context)
                                    }
                                }
                                "xiaomi" -> {
                                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                        component = ComponentName(
                                            "com.miui.securitycenter",
                                            "com.miui.permcenter.permissions.PermissionsEditorActivity"
                                        )
                                        putExtra("extra_pkgname", context.packageName)
                                    }
                                    if (!tryStartActivity(context, intent)) {
                                        // A second activity name in the same package, tried with
                                        // the same action and extra.
                                        intent.setComponent(
                                            ComponentName(
                                                "com.miui.securitycenter",
                                                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                                            )
                                        )
                                        if (!tryStartActivity(context, intent)) {
                                            s.a.a.d.a("打开小米权限设置失败，打开默认的权限设置")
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
                                    if (!tryStartActivity(context, intent)) {
                                        intent.component = ComponentName(
                                            "com.color.safecenter",
                                            "com.color.safecenter.permission.PermissionTopActivity"
                                        )
                                        if (!tryStartActivity(context, intent)) {
                                            // Unlike the other branches, this fallback logs
                                            // nothing.
                                            openAppSettings(context)
                                        }
                                    }
                                }
                                "meizu" -> {
                                    // startActivity is called directly here, so any exception,
                                    // such as no activity handling the action, falls back to app
                                    // settings.
                                    try {
                                        val intent = Intent("com.meizu.safe.security.SHOW_APPSEC").apply {
                                            addCategory(Intent.CATEGORY_DEFAULT)
                                            putExtra("packageName", context.packageName)
                                        }
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        s.a.a.d.e(e, "打开魅族权限设置失败，打开默认的权限设置")
                                        openAppSettings(context)
                                    }
                                }
                                else -> {
                                    openAppSettings(context)
                                }
                            }
                        }
                        // onCancel fires only from the negative button, and onGranted is not
                        // invoked on that path.
                        setNegativeButton {
                            onCancel?.invoke()
                        }
                        show()
                    }
                } else {
                    onGranted?.invoke(result)
                }
            }
        })
    }
}
