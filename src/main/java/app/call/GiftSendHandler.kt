/*
 * Gift-picker callback that sends the chosen gift and count to the call's remote user, then hides
 * the gift dialog.
 */
package app.call

import app.gift.GiftParams
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.call.VideoCallActivity

class GiftSendHandler(val activity: VideoCallActivity) : (Gift, Int) -> Unit {
    override fun invoke(gift: Gift, number: Int) {
        // Requires remoteUser to be set, or the !! throws.
        activity.giftViewModel.sendGift(
            GiftParams(userId = activity.viewModel.remoteUser!!.id), gift, number
        )
        activity.giftDialog?.hide()
    }
}
