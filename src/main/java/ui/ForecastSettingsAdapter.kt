/*
 * Shows the forecast providers as radio rows, each with a title and a checked state taken from its
 * item, and reports taps by adapter position.
 */
package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import resource.ListLayoutIds
import text.markup.Controller
import yo.app.R

/** The forecast providers as radio rows; onItemClick gets the position of the row tapped. */
class ForecastSettingsAdapter : RecyclerView.Adapter<ForecastSettingsAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Setting items does not notify the RecyclerView by itself.
     */
    var items: List<Controller.Item> = emptyList()
    var onItemClick: ((Int) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(ListLayoutIds.radioItem, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.title).text = item.title
        holder.itemView.findViewById<RadioButton>(R.id.radio).isChecked = item.isSelected
        // The position is read when the tap happens, so it follows moves made since binding. It is
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition) }
    }
}
