/*
 * Adds toolbar actions to a menu by action id. Text items go to the overflow. Icon items are text
 * items that also get an icon and always show as buttons. finish then enables every item, and one
 * shared instance is kept in the companion.
 */
package organizerutil

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import app.localization.Localizer
import organizer.ActionModeState
import yo.app.R

/** Builds the toolbar menu of the selected landscape from its action ids. */
class OrganizerMenu {
    fun addIconItem(context: Context, menu: Menu, state: ActionModeState, actionId: Int): MenuItem {
        val item = addTextItem(context, menu, state, actionId)
        item.setIcon(iconOf(actionId))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return item
    }

    fun addTextItem(context: Context, menu: Menu, state: ActionModeState, actionId: Int): MenuItem {
        // The order argument is the menu's current size, so items sort in the order they are
        // added. The context and state parameters are not read.
        val item = menu.add(Menu.NONE, actionId, menu.size(), labelOf(actionId))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return item
    }

    /** Items are shown only while the menu is enabled. */
    fun finish(menu: Menu) {
        for (i in 0 until menu.size()) menu.getItem(i).isEnabled = true
    }

    /**
     * Only ids 2 and 16 have labels; any other id gets an empty title.
     */
    private fun labelOf(actionId: Int): String = when (actionId) {
        ACTION_SURPRISE -> Localizer.get("Surprises")
        ACTION_EDIT -> Localizer.get("Edit")
        else -> ""
    }

    /**
     * Every id other than ACTION_SURPRISE gets the edit icon.
     */
    private fun iconOf(actionId: Int): Int = when (actionId) {
        ACTION_SURPRISE -> R.drawable.ic_surprise
        else -> R.drawable.ic_edit
    }

    companion object {
        private const val ACTION_SURPRISE = 2
        private const val ACTION_EDIT = 16

        @JvmField
        val instance = OrganizerMenu()
    }
}
