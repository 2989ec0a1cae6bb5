/*
 * Shows a transparent dialog that downloads one SVGA animation, plays it once, and closes itself
 * when playback finishes or loading fails. The constructor does all the work: it sets up the
 * window, resolves the address, starts the decode and sizes the window. The decode callbacks then
 * drive the binding's player view and close the dialog through dismissDialog.
 */
package app.ui.dialog

import timber.log.Timber

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import app.nav.UiUtils
import app.ui.binding.SvgaBaseBinding
import androidx.databinding.DataBindingUtil
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGADynamicEntity
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.app.AppData

class SvgaDialog(context: Context, showStatusBar: Boolean, url: String)
    : Dialog(context, R.style.Theme_SvgaDialog) {

    val binding = DataBindingUtil.inflate<SvgaBaseBinding>(LayoutInflater.from(context), R.layout.popup_svga_player, null, false)

    init {
        // window!! throws if the dialog has no window; without the status bar, the three flags let
        // the content cover the whole screen.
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

        val parser = SVGAParser(context)

        // 相对路径拼接 CDN 地址
        var finalUrl = url
        if (url.isEmpty()) {
            finalUrl = ""
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            // Relative paths lose one leading slash before the CDN prefix, e.g. url /gift/a.svga
            // becomes the cdn value followed by gift/a.svga; appConfig must be set or the !!
            // throws.
            val path = url.takeIf { url.startsWith("/") }?.substring(1) ?: url
            val cdn = AppData.appConfig!!.cdn
            finalUrl = "$cdn${path}"
        }

        // Decoding runs asynchronously, so the window sizing below happens before any frame plays.
        parser.decodeFromURL(URL(finalUrl), object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                with(binding) {
                    binding.svgaView.setImageDrawable(SVGADrawable(videoItem, SVGADynamicEntity()))
                    // One loop only, so onFinished fires once after the single pass and dismisses
                    // the dialog.
                    svgaView.setLoops(1)
                    svgaView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    svgaView.setCallback(object : SVGACallback {
                        override fun onFinished() {
                            dismissDialog(this@SvgaDialog)
                        }

                        override fun onRepeat() {
                            Timber.d("onRepeat")
                        }

                        override fun onStep(frame: Int, percentage: Double) {
                        }
                    })
                    svgaView.startAnimation()
                }
            }

            override fun onError() {
                // Nothing to play: the finish callback never comes, so the dialog closes here.
                dismissDialog(this@SvgaDialog)
            }
        })

        // Height is the full display height rather than MATCH_PARENT, read from the lazily
        // computed display metrics.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.displayMetricsLazy.value.heightPixels)
    }


    companion object {
        @JvmStatic
        fun dismissDialog(dialog: SvgaDialog) {
            dialog.dismiss()
        }
    }
}
