package rs.lib.mp.ui

/** A row of a property list: its id, title and summary. */
class Controller(val id: String, val title: String) {
    var summary: String? = null
}
