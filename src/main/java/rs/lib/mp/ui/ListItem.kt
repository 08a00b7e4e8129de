package rs.lib.mp.ui

/** A row of a list dialog: the title shown and the id handed back when it is picked. */
class ListItem(val title: String, val id: String)
