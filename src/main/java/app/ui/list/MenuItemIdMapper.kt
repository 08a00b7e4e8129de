package app.ui.list

import android.view.MenuItem
import res.MenuItemIds
import viewmodel.ActionModeState

/** The action flag of an action-mode menu item; 0 for an item that is not an action. */
object MenuItemIdMapper {
    fun toId(item: MenuItem): Int = when (item.itemId) {
        MenuItemIds.ITEM_DELETE -> ActionModeState.FLAG_DELETE
        MenuItemIds.ITEM_COPY -> ActionModeState.FLAG_COPY
        MenuItemIds.ITEM_SELECT_ALL -> ActionModeState.FLAG_SELECT_ALL
        MenuItemIds.ITEM_SHARE -> ActionModeState.FLAG_SHARE
        else -> 0
    }
}
