/*
 * Renders category row headers: each header is inflated dimmed, shows the bound ListRow's header
 * name, and brightens toward full opacity as its row's select level rises.
 */
package app.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

/**
 * Category header row title. Content is localized in
 * [OrganizerBrowseFragment]
 */
class CategoryHeaderPresenter : RowHeaderPresenter() {
	/**
	 * Alpha for category row titles
	 */
	private val dimmedAlpha = 0.5f

	override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
		viewHolder?.view?.let { view ->
			view.findViewById<TextView>(R.id.title).text = (item as ListRow).headerItem.name
		}
	}

	override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
	}

	override fun onSelectLevelChanged(viewHolder: RowHeaderPresenter.ViewHolder?) {
		if (viewHolder != null) {
			// Linear blend from 0.5 at select level 0 to 1 at level 1; e.g. level 0.5 gives 0.5 +
			// 0.5 * 0.5 = 0.75.
			viewHolder.view.alpha = dimmedAlpha + viewHolder.selectLevel * (1f - dimmedAlpha)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup?): RowHeaderPresenter.ViewHolder {
		val inflater = checkNotNull(parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
		val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
		// Starts at the dimmed value, matching what onSelectLevelChanged sets at level 0.
		view.alpha = dimmedAlpha
		view.isFocusable = true
		return RowHeaderPresenter.ViewHolder(view)
	}
}
