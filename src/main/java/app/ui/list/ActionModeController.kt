/*
 * Keeps a support ActionMode in step with an ActionModeState. onActionModeStateChanged stores the
 * state, then finishes, starts or invalidates the mode. The menu callback reads that stored state
 * to show and title the share, delete, copy and select-all items. The mode reference is set only
 * in onCreateActionMode, and clicks and the mode's end are forwarded to the optional callback,
 * which clearCallback detaches.
 */
package app.ui.list

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import res.MenuItemIds
import res.MenuLayoutIds
import rs.core.p
import viewmodel.ActionModeState

class ActionModeController(private val activity: AppCompatActivity) {
    /**
     * Receives item clicks and the end of the mode; while it is null, those events are dropped.
     */
    var callback: ActionModeCallback? = null
    /**
     * Null while no mode is shown; onActionModeStateChanged reads it to choose between starting a
     * mode and invalidating the current one.
     */
    private var actionMode: ActionMode? = null
    private var actionModeState = ActionModeState.INACTIVE

    fun clearCallback() {
        this.callback = null
    }

    /**
     * Clears the reference after finishing, so the next active state starts a new mode instead of
     * invalidating a finished one.
     */
    private fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    private fun startActionMode() {
        p("ActionModeStateUiController", "startActionMode")
        activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                // Menu items are mapped to ids before being handed to the callback.
                val itemId = MenuItemIdMapper.toId(menuItem)
                p("ActionModeStateUiController", "onActionItemClicked: ${itemId}")
                callback?.onItemClicked(itemId)
                return true
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(MenuLayoutIds.MENU_ACTION_MODE, menu)
                this@ActionModeController.actionMode = mode
                return true
            }

            // Called whenever the mode ends, including when finishActionMode ends it.
            override fun onDestroyActionMode(mode: ActionMode) {
                p("ActionModeStateUiController", "onDestroyActionMode")
                callback?.onFinished()
            }

            // Visibility and titles come from the latest state; invalidate() reruns this with it.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                val deleteItem = menu.findItem(MenuItemIds.ITEM_DELETE)
                val copyItem = menu.findItem(MenuItemIds.ITEM_COPY)
                val selectAllItem = menu.findItem(MenuItemIds.ITEM_SELECT_ALL)
                val shareItem = menu.findItem(MenuItemIds.ITEM_SHARE)
                shareItem.setVisible(actionModeState.flags.hasFlag(ActionModeState.FLAG_SHARE))
                val labels = ActionModeState.Companion
                shareItem.setTitle(labels.getLabel(ActionModeState.FLAG_SHARE))
                deleteItem.setVisible(actionModeState.flags.hasFlag(ActionModeState.FLAG_DELETE))
                deleteItem.setTitle(labels.getLabel(ActionModeState.FLAG_DELETE))
                copyItem.setVisible(actionModeState.flags.hasFlag(ActionModeState.FLAG_COPY))
                copyItem.setTitle(labels.getLabel(ActionModeState.FLAG_COPY))
                selectAllItem.setVisible(actionModeState.flags.hasFlag(ActionModeState.FLAG_SELECT_ALL))
                selectAllItem.setTitle(labels.getLabel(ActionModeState.FLAG_SELECT_ALL))
                return false
            }
        })
    }

    /**
     * The new state is stored before any start or invalidate, so onPrepareActionMode reads the new
     * flags.
     */
    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val currentMode = this.actionMode
        p("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=${currentMode}, state changed to ${actionModeState}")
        this.actionModeState = actionModeState
        val isActive = actionModeState.isActive
        if (!isActive) {
            finishActionMode()
        } else if (currentMode == null && isActive) {
            startActionMode()
        } else if (currentMode != null && isActive) {
            currentMode.invalidate()
        }
    }
}
