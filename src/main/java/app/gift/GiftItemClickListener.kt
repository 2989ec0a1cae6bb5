/*
 * Handles a tap on a gift cell. It records the gift as the dialog's selection, clears the selected
 * flag on all gifts of both tabs and refreshes every page. It then flags the tapped gift and
 * refreshes its own page, so only one gift shows as selected.
 */
package app.gift

import android.view.View
import android.widget.AdapterView
import tech.telbebex.livechat.app.api.social.Gift

class GiftItemClickListener(private val dialog: GiftDialog, private val gifts: List<Gift>, private val adapter: GiftAdapter) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        dialog.selectedGift = gifts[position]

        dialog.defaultGifts.filter { it.selected }.forEach { it.selected = false }
        dialog.watchGifts.filter { it.selected }.forEach { it.selected = false }
        dialog.defaultViews.forEach {
            val a: GiftAdapter = it.tag as GiftAdapter
            a.notifyDataSetChanged()
        }
        dialog.watchViews.forEach {
            val a = it.tag as GiftAdapter
            a.notifyDataSetChanged()
        }

        gifts[position].selected = true
        adapter.notifyDataSetChanged()
    }
}
