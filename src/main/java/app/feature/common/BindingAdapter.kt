/*
 * Adapts a list to RecyclerView rows, with each row inflated from one data-binding layout and each
 * item set into a layout variable by id. An optional extra value is set into a second variable on
 * every row. onCreateViewHolder inflates the layout and wraps the binding in a BindingViewHolder;
 * onBindViewHolder sets the variables and flushes them at once. Replacing items does not itself
 * tell RecyclerView to redraw.
 */
package app.feature.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import androidx.databinding.DataBindingUtil

open class BindingAdapter<T>(
  var items: List<T>,
  private val layoutId: Int,
  private val variableId: Int,
  private val extraVariableId: Int = 0,
  private val extraValue: Any? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private lateinit var binding: ViewDataBinding

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    holder as BindingViewHolder
    holder.binding.setVariable(variableId, items[position])
    // An extraVariableId of 0, the default, means no extra variable is set.
    if (extraVariableId > 0) {
      holder.binding.setVariable(extraVariableId, extraValue)
    }
    holder.binding.executePendingBindings()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    binding = DataBindingUtil.inflate(inflater, layoutId, parent, false)
    return BindingViewHolder(binding)
  }
}
