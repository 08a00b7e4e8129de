package organizer

import viewmodel.LandscapeViewItem

/** The selected landscape and the toolbar state that goes with it. */
class LandscapeState(private val selectedItem: LandscapeViewItem?, private val actionModeState: ActionModeState) {
    fun getSelectedItem(): LandscapeViewItem? = selectedItem

    fun getActionModeState(): ActionModeState = actionModeState

    override fun toString(): String = "LandscapeState(selected=${selectedItem?.landscapeId})"
}
