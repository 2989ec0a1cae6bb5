/*
 * Callback that takes a gift and a count, sends that gift to the current call's user through the
 * activity's gift view model, and then hides the gift list dialog if one exists.
 */
package app.call2

import app.gift.GiftParams
import app.social.GiftViewModel
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

/**
 * 赠送礼物的行为类
 */
class GiftSendAction(
    private val activity: VideoDialogActivity
) : (Gift, Int) -> Unit {

    override fun invoke(gift: Gift, count: Int) {
        val viewModel = activity.giftViewModel
        // A null callUser throws here, before any gift is sent or the dialog is hidden.
        val userId = activity.viewModel.callUser!!.id
        viewModel.sendGift(GiftParams(userId), gift, count)
        activity.giftListDialog?.hide()
    }
}
