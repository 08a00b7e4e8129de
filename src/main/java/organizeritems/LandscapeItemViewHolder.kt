/*
 * Binds one landscape tile from its view item. The visibility of the title and badges follows the
 * item's flags, and the selection frame uses a drawable given beforehand through
 * setItemBackground. Thumbnail loading, clicks, long clicks and action clicks all go to the
 * category view model.
 */
package organizeritems

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.localization.Localizer
import app.ui.list.CategoryItemViewHolder
import id.CategoryViewModel
import viewutil.ViewUtils
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem
import yo.app.R

/**
 * A landscape tile: its thumbnail, title and badges (new, locked, trial), a frame when it is
 * selected, and an action button. Clicks go to the listener with the item's position.
 */
open class LandscapeItemViewHolder(itemView: View, private val listener: CategoryViewModel) : CategoryItemViewHolder(itemView) {
    private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val newBadge: View = itemView.findViewById(R.id.iv_new)
    private val lock: View = itemView.findViewById(R.id.lock)
    private val trial: TextView = itemView.findViewById(R.id.trial)
    private val selection: View = itemView.findViewById(R.id.selection)
    private val actionButton: View = itemView.findViewById(R.id.action_button)
    /**
     * Stays null until setItemBackground is called, so a selected item bound before then shows no
     * frame.
     */
    private var itemBackground: Drawable? = null

    fun setItemBackground(drawable: Drawable?) {
        itemBackground = drawable
    }

    override fun bindCategoryItem(categoryIndex: Int, category: CategoryViewItem, categoryItem: LandscapeViewItem) {
        // The position handed to the listener calls below is categoryIndex.
        val position = categoryIndex
        val item = categoryItem
        title.text = item.name
        ViewUtils.setVisible(title, item.hasTitle)
        ViewUtils.setVisible(newBadge, item.isNew)
        ViewUtils.setVisible(lock, item.isLocked)
        ViewUtils.setVisible(trial, item.isTrial)
        // The trial text is set only when the label is shown; a hidden label keeps whatever text
        // it had.
        if (item.isTrial) trial.text = Localizer.get("Trial")
        selection.background = if (item.isSelected) itemBackground else null
        // Info items get no action button.
        ViewUtils.setVisible(actionButton, !item.isInfoItem)
        // Clearing the image first keeps a recycled view from showing the previous landscape's
        // picture until the listener fills in this one.
        thumbnail.setImageDrawable(null)
        listener.onThumbnailRequested(position, item, thumbnail)
        itemView.setOnClickListener { listener.onItemClick(position, item) }
        itemView.setOnLongClickListener { listener.onItemLongClick(position, item) }
        actionButton.setOnClickListener { listener.onItemActionClick(item) }
    }
}
