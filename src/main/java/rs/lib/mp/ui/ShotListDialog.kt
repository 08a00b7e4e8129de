package rs.lib.mp.ui

/** A dialog listing items to pick one from; it tells the pick and its own closing. */
interface ShotListDialog {
    fun setOnSelect(callback: (ListItem) -> Unit)
    fun setOnClose(callback: (ShotListDialog) -> Unit)
    fun show()
}
