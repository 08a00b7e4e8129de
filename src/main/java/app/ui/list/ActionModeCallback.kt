package app.ui.list

/** What the user does in the action mode: picks an action (by its flag), or closes it. */
interface ActionModeCallback {
    fun onItemClicked(actionId: Int)

    fun onFinished()
}
