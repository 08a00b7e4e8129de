/*
 * A one-item row of view type 5 that shows the category's first landscape. It shows the localized
 * category name and the new badge, and Picasso loads the thumbnail from the landscape's URL, with
 * a placeholder while loading or when the URL is empty.
 */
package organizeritems

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.localization.Localizer
import app.ui.list.BindableItemViewHolder
import com.squareup.picasso.Picasso
import viewutil.ViewUtils
import viewmodel.CategoryViewItem
import yo.app.R

/** The random landscape row: a single wide thumbnail of the current random landscape. */
class RandomCategoryViewHolder(itemView: View, private val listener: RandomLandscapeListener) : BindableItemViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.title)
    private val newBadge: View = itemView.findViewById(R.id.iv_new)
    private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)

    override val itemCount: Int
        get() = 1

    override fun getViewType(): Int = 5

    override fun bindItem(index: Int, item: CategoryViewItem) {
        title.text = Localizer.get(item.name)
        ViewUtils.setVisible(newBadge, item.isNew)
        // With an empty category the bind stops here, leaving the thumbnail and click listener
        // from any earlier bind of this view in place.
        val landscape = item.items.firstOrNull() ?: return
        val url = landscape.thumbnailUrl
        if (url.isNullOrEmpty()) {
            thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder)
        } else {
            Picasso.get().load(url).placeholder(R.drawable.landscape_thumb_placeholder).into(thumbnail)
        }
        // The click always reports position 0, the only landscape the row shows.
        itemView.setOnClickListener { listener.onItemClick(0, landscape) }
    }
}
