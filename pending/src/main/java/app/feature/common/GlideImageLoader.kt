package app.feature.common

import android.widget.ImageView
import j.q.a.c
import j.q.a.e_2
import tech.telbebex.livechat.app.R

class GlideImageLoader : e_2 {

  /**
   * Album entries reuse the URL path, so both load the same way.
   */
  override fun a(imageView: ImageView, albumFile: c) {
    b(imageView, albumFile.a)
  }

  override fun b(imageView: ImageView, url: String?) {
    j.c.a.b.d(imageView.context)
      .j(url)
      .e(R.drawable.ic_default_image_holder)
      .y(imageView)
  }
}
