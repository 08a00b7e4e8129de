package ui

import android.view.View
import android.widget.TextView
import text.markup.AlertItem
import views.ViewUtils

/** Fills a weather alert card: its headline, and its overview in the line under it. */
object AlertCardBinder {
    fun bind(view: View, item: AlertItem) {
        val headlineView = view.findViewById<TextView>(LandscapeButton.cardHeadline)
        headlineView.text = item.headline() ?: ""
        ViewUtils.setVisible(headlineView, item.headline() != null)
        val overview = item.overview()
        val overviewView = view.findViewById<TextView>(LandscapeButton.source)
        ViewUtils.setVisible(overviewView, overview != null)
        if (overview != null) overviewView.text = overview
    }
}
