package id

import android.widget.ImageView
import viewmodel.LandscapeViewItem

/**
 * What the landscape item views report back: clicks, long clicks, the item's action button,
 * focus (selection) and activation, and requests for thumbnails. Each has a no-op default, so a
 * listener handles only what its screen offers.
 */
interface CategoryViewModel {
    fun onItemClick(position: Int, item: LandscapeViewItem) {}

    fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean = false

    fun onItemActionClick(item: LandscapeViewItem) {}

    fun onItemSelected(position: Int, item: LandscapeViewItem) {}

    fun onItemActivated(item: LandscapeViewItem) {}

    fun selectItem(item: LandscapeViewItem) {}

    fun onThumbnailRequested(position: Int, item: LandscapeViewItem, view: ImageView) = loadThumbnail(position, item, view)

    fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: ImageView) {}
}
