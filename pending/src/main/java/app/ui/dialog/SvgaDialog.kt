package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import app.nav.UiUtils
import app.ui.binding.SvgaBaseBinding
import j.m.a.g_2
import j.m.a.j_2
import j.m.a.p_2
import java.net.URL
import tech.telbebex.livechat.app.app.AppData

/**
 * Full-width dialog that plays the SVGA animation at url once and then closes itself.
 */
class SvgaDialog(context: Context, showStatusBar: Boolean, url: String)
    : Dialog(context, 2131820820) {

    val binding = i.k.e_2.c(LayoutInflater.from(context), 2131427473, null, false) as SvgaBaseBinding

    init {
        with(window!!) {
            decorView.setPadding(0, 0, 0, 0)
            setDimAmount(0f)

            if (!showStatusBar) {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
        }

        setContentView(binding.root)

        val parser = j_2(context)

        // 相对路径拼接 CDN 地址
        var finalUrl = url
        // http, https and file URLs pass through; any other path is appended to the CDN after one
        // leading slash is dropped, e.g. cdn C plus "/gift/a.svga" gives "Cgift/a.svga".
        if (url.isEmpty()) {
            finalUrl = ""
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            val path = url.takeIf { url.startsWith("/") }?.substring(1) ?: url
            // Throws if AppData.appConfig has not been set before the dialog is built.
            val cdn = AppData.appConfig!!.cdn
            finalUrl = "$cdn${path}"
        }

        parser.g(URL(finalUrl), object : j_2.d {
            override fun b(videoItem: p_2) {
                with(binding) {
                    binding.svgaImageView.setImageDrawable(j.m.a.f(videoItem, g_2()))
                    // A single loop makes the finish callback fire after one pass, and that
                    // callback dismisses the dialog.
                    svgaImageView.setLoops(1)
                    svgaImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    svgaImageView.setCallback(object : j.m.a.d{
                        override fun a() {
                            dismissDialog(this@SvgaDialog)
                        }

                        override fun b() {
                            s.a.a.d.a("onRepeat")
                        }

                        override fun c(frame: Int, percentage: Double) {
                        }
                    })
                    svgaImageView.f()
                }
            }

            override fun a() {
            }
        })

        // The window spans the full display height in pixels, so the animation can cover the whole
        // screen.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.displayMetricsLazy.value.heightPixels)
    }


    companion object {
        @JvmStatic
        fun dismissDialog(dialog: SvgaDialog) {
            dialog.dismiss()
        }
    }
}
