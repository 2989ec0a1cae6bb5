/*
 * Binding helper that loads a UserProfile avatar into an ImageView. Reserved user ids get fixed
 * drawables. Profiles without an avatar get a default chosen by gender. All other avatars load
 * through Glide with a circle crop, and relative paths are resolved against the configured CDN.
 */
@file:JvmName("AvatarLoader")

package app.ui.binding

import android.widget.ImageView
import app.user.UserProfile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.R

fun loadAvatar(imageView: ImageView, data: UserProfile?) {
    // A null profile leaves the ImageView unchanged.
    if (data == null) return
    if (User.isReservedUser(data.userId())) {
        // Id "1" maps to the customer service icon and "2" to the bill icon; any other reserved id
        // uses the system icon.
        val resId = when(data.userId()) {
            "1" -> R.drawable.msg_customer_service
            "2" -> R.drawable.msg_bill
            else -> R.drawable.msg_system
        }
        imageView.setImageResource(resId)
        return
    }

    val circleCrop = RequestOptions().error(R.drawable.avatar_error).transform(CircleCrop())

    val avatar = data.avatar()
    if (avatar.isNullOrEmpty()) {
        // Gender 1 selects head_w_r; every other value selects head_m_r.
        val defaultAvatarId = if (data.gender() == 1) {
            R.drawable.head_w_r
        } else {
            R.drawable.head_m_r
        }

        Glide.with(imageView.context)
            .load(defaultAvatarId)
            .apply(circleCrop)
            .into(imageView)

    } else {
        var url: String = avatar
        // relative paths are resolved against the CDN
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            if (url.startsWith("/")) {
                url = url.substring(1)
            }
            // For example "/a/b.png" becomes cdn + "a/b.png". AppData.appConfig must already be
            // loaded, or the !! throws.
            url = AppData.appConfig!!.cdn + url
        }
        Glide.with(imageView.context).load(url)
            .apply(circleCrop)
            .into(imageView)
    }
}
