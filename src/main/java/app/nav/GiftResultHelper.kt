/*
 * Reports the outcome of a gift-sending response. Success shows a short toast, while failure opens
 * a dialog showing the response message with a single acknowledgement button. Both texts use
 * gifting wording when the gift's type equals Gift.TYPE_DEFAULT and guarding wording for any other
 * type.
 */
package app.nav

import android.content.Context
import app.ui.dialog.DialogBuilder
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest

object GiftResultHelper {
    fun showGiftResult(context: Context, response: Response<SendGiftRequest>) {
        // Assumes data is non-null even on failure, since the type check runs first.
        val gift = response.data!!
        val subject = if (gift.gift.type == Gift.TYPE_DEFAULT) {
            "赠送成功"
        } else {
            "守护成功"
        }
        val title = if (gift.gift.type == Gift.TYPE_DEFAULT) {
            "赠送礼物"
        } else {
            "守护"
        }
        if (response.isSuccess) {
            UiUtils.showToast(subject)
        } else {
            DialogBuilder(context).apply {
                setTitle(title)
                // The failure path also needs a non-null message.
                setMessage(response.message!!)
                setPositiveButton("我知道了", DismissAction)
                show()
            }
        }
    }

    /**
     * Empty button action, so pressing the button runs no extra code.
     */
    private object DismissAction : () -> Unit {
        override fun invoke() {
        }
    }
}
