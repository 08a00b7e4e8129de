/*
 * Binds CardItem values to LandscapeCardView cards and routes two actions to a CategoryViewModel:
 * thumbnail loads, asked for only when the category enables thumbnails and the URL is non-empty,
 * and clicks, reported as the card's position and landscape.
 */
package app.organizer

import android.text.TextUtils
import android.view.ViewGroup
import android.view.View
import androidx.leanback.widget.Presenter
import id.CategoryViewModel
import landscapeview.LandscapeCardView

class LandscapeCardPresenter(
	private val itemListener: CategoryViewModel,
) : Presenter() {

	override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
		val context = checkNotNull(parent?.context)
		val cardView = LandscapeCardView(context)
		return Presenter.ViewHolder(cardView)
	}

	override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
		// A null item or holder throws IllegalStateException here, before the casts below.
		checkNotNull(item)
		checkNotNull(viewHolder)
		val typedItem = item as CardItem
		val cardView = viewHolder.view as LandscapeCardView
		cardView.bind(typedItem)

		typedItem.landscape.thumbnailUrl.let { url ->
			if (typedItem.category.isThumbnailEnabled && !TextUtils.isEmpty(url)) {
				itemListener.loadThumbnail(
					position = typedItem.position,
					item = typedItem.landscape,
					thumbnail = cardView.getImage()
				)
			}
		}
		// The listener is replaced on each bind, so a recycled view reports the card bound last.
		viewHolder.view.setOnClickListener { view ->
			onCardClick(card = typedItem, view = view)
		}
	}

	private fun onCardClick(
		card: CardItem,
		view: View
	) {
        itemListener.onItemSelected(card.position, card.landscape)
	}

	override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
		// No op
	}
}
