/*
 * Binding helper that loads an image url through Glide into an ImageView. It shows photo_default
 * when the url is empty or the load fails, and resolves relative urls against the configured CDN.
 */
@file:JvmName("ImageLoader")

package app.ui.binding

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.nav.isNullOrEmpty
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.R

fun loadImage(imageView: ImageView, url: String?, placeholder: Drawable?) {
    if (isNullOrEmpty(url)) {
        imageView.setImageResource(R.drawable.photo_default)
    } else {
        // One leading slash is stripped before the CDN prefix is added, so "img/x.jpg" and
        // "/img/x.jpg" both give cdn + "img/x.jpg".
        var url2 = url ?: ""
        // relative paths are resolved against the CDN
        if (url2.isNotEmpty() && !url2.startsWith("http://") && !url2.startsWith("https://")
            && !url2.startsWith("file://")) {
            if (url2.startsWith("/")) {
                url2 = url2.substring(1)
            }
            // AppData.appConfig must be set, or the !! throws.
            url2 = AppData.appConfig!!.cdn + url2
        }
        val options = RequestOptions().error(R.drawable.photo_default)
        Glide.with(imageView.context).load(url2).apply(options).into(imageView)
    }
}
