/*
 * A one-item banner row of view type 6. Binding hands its container to the ad controller, and
 * recycle detaches the controller from that container again.
 */
package organizeritems

import android.view.View
import android.view.ViewGroup
import ads.AdController
import app.ui.list.BindableItemViewHolder
import viewmodel.CategoryViewItem
import yo.app.R

/** A banner row between the categories; the ad controller fills its container. */
class BannerViewHolder(itemView: View, private val adController: AdController) : BindableItemViewHolder(itemView) {
    private val container: ViewGroup = itemView.findViewById(R.id.banner_container)

    override val itemCount: Int
        get() = 1

    override fun getViewType(): Int = 6

    override fun bindItem(index: Int, item: CategoryViewItem) {
        // The index and item are not read, so every bind attaches the same container.
        adController.attach(container)
    }

    fun recycle() {
        adController.detach(container)
    }
}
