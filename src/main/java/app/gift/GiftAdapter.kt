/*
 * Shows each gift of a fixed list in a grid cell through data binding. A binding is inflated once
 * per new cell and kept in the view's tag, so recycled cells are rebound to another gift without
 * inflating again.
 */
package app.gift

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import app.ui.binding.GiftBaseBinding
import tech.telbebex.livechat.app.api.social.Gift

class GiftAdapter(context: Context, res: Int, private val gifts: List<Gift>) :
    ArrayAdapter<Gift>(context, res, gifts) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView

        if (view == null) {
            val binding = GiftBaseBinding.inflate(LayoutInflater.from(context), parent, false)
            binding.setGift(gifts[position])
            binding.executePendingBindings()
            view = binding.root
            // The else branch reads the binding back from this tag, so every view this adapter
            // hands out must carry it.
            view!!.tag = binding
        } else {
            (view.tag as GiftBaseBinding).run {
                setGift(gifts[position])
                executePendingBindings()
            }
        }

        return view
    }
}
