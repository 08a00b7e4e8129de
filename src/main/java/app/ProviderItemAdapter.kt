/*
 * Binds a list of TextSpan rows to two kinds of view: provider and station rows after position 0
 * get the radio layout, and every other row a padded TextView. Clicks go to callbacks chosen by
 * row kind, and the only selection state is each item's highlighted flag.
 */
package app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import providers.ErrorItem
import providers.HeaderItem
import resource.ListLayoutIds
import text.markup.SpanType
import text.markup.TextSpan

/**
 * The rows of the current-weather settings: the first row tells the current choice, then the
 * providers and stations to choose (a radio each), section headers, notes, a loading row that asks
 * for more, and an error row that tries again.
 */
class ProviderItemAdapter : RecyclerView.Adapter<ProviderItemAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<TextSpan>()
    var onProviderSelected: ((Int) -> Unit)? = null
    private var onStationClick: ((Int) -> Unit)? = null
    private var onItemAction: ((TextSpan) -> Unit)? = null
    private var onRefresh: (() -> Unit)? = null
    private var onLoadMore: ((Int) -> Unit)? = null
    private var onHeaderClick: ((HeaderItem) -> Unit)? = null

    /**
     * This is the backing list itself, so edits made through it show only after the caller
     * notifies the adapter.
     */
    fun items(): MutableList<TextSpan> = items
    fun positionOf(item: TextSpan): Int = items.indexOf(item)
    fun setOnStationClick(l: (Int) -> Unit) { onStationClick = l }
    fun setOnItemAction(l: (TextSpan) -> Unit) { onItemAction = l }
    fun setOnRefresh(l: () -> Unit) { onRefresh = l }
    fun setOnLoadMore(l: (Int) -> Unit) { onLoadMore = l }
    fun setOnHeaderClick(l: (HeaderItem) -> Unit) { onHeaderClick = l }

    /** Marks [item] as the chosen one of the list. */
    fun selectItem(item: TextSpan) {
        // Items are compared by identity, so an item not in the list clears every highlight.
        for (each in items) each.highlighted = each === item
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Row 0 is always plain text, even when it is a provider or station: position 0 gives 0, and a
     * station at position 3 gives 1.
     */
    override fun getItemViewType(position: Int): Int =
        if (position > 0 && items[position].type.let { it == SpanType.TYPE_PROVIDER || it == SpanType.TYPE_STATION }) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        if (viewType == 1) Holder(LayoutInflater.from(parent.context).inflate(ListLayoutIds.radioItem, parent, false))
        else Holder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // Holders are reused, so a station's long-click listener must not stay on a row bound
        // later.
        view.setOnLongClickListener(null)
        if (view is TextView) {
            // Error rows join text and action, e.g. "Failed" and "Retry" give "Failed Retry".
            view.text = if (item is ErrorItem) item.text.toString() + " " + item.actionText else item.text
        } else {
            view.findViewById<TextView>(yo.app.R.id.title).text = item.text
            view.findViewById<RadioButton>(yo.app.R.id.radio).isChecked = item.highlighted
        }
        view.setOnClickListener {
            // The position is read at click time because rows may have moved since binding.
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            when {
                at == 0 -> Unit
                // Headers and errors are matched by class before the type checks below.
                item is HeaderItem -> onHeaderClick?.invoke(item)
                item is ErrorItem -> onRefresh?.invoke()
                item.type == SpanType.TYPE_PROVIDER -> onProviderSelected?.invoke(at)
                item.type == SpanType.TYPE_STATION -> onStationClick?.invoke(at)
            }
        }
        // Returning true consumes the long press.
        if (item.type == SpanType.TYPE_STATION) view.setOnLongClickListener { onItemAction?.invoke(item); true }
        // Binding can repeat when the row scrolls back into view, so this can fire more than once
        // for one row.
        if (item.type == SpanType.TYPE_LOADING) onLoadMore?.invoke(position)
    }
}
