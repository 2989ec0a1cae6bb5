/*
 * Image loader for the album picker that draws images with Glide.
 */
package app.feature.common

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader
import tech.telbebex.livechat.app.R

class GlideImageLoader : AlbumLoader {

  override fun load(imageView: ImageView, albumFile: AlbumFile) {
    load(imageView, albumFile.path)
  }

  override fun load(imageView: ImageView, url: String?) {
    // Both overloads end here. The request is tied to the view's context and shows the default
    // holder drawable until the image arrives.
    Glide.with(imageView.context)
      .load(url)
      .placeholder(R.drawable.ic_default_image_holder)
      .into(imageView)
  }
}
