package rs.lib.mp.ui

/** A choice in a list: its id, title and description, and whether it is the selected one. */
class SelectableItem(val id: String, val title: String, val description: String?) {
    var isSelected = false
}
