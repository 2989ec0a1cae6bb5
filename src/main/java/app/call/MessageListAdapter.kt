/*
 * List adapter that shows a list of strings, one row per entry, from layout_item_roommsg with each
 * string bound to BR.value.
 */
package app.call

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import app.ui.binding.TextBaseBinding
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R

/**
 * The list is held by reference, so changes to it appear only after notifyDataSetChanged.
 */
class MessageListAdapter constructor(private val messages: MutableList<String>): BaseAdapter() {
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// 每次都重新inflate，不复用convertView
		val binding = DataBindingUtil.inflate<TextBaseBinding>(LayoutInflater.from(parent.context), R.layout.layout_item_roommsg, parent, false)
		binding.setVariable(BR.value, getItem(position))
		// Applies the binding now, so the row already shows its text when it is returned.
		binding.executePendingBindings()
		return binding.root
	}

	override fun getItem(position: Int): String {
		return messages[position]
	}

	override fun getItemId(position: Int): Long {
		// Ids are plain positions, so they shift when items are inserted or removed.
		return position.toLong()
	}

	override fun getCount(): Int {
		return messages.size
	}

}
