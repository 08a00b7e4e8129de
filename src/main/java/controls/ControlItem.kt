package controls

/** The state of a button in a view state: shown or not, its text, and whether it may be used. */
class ControlItem(val visible: Boolean, val text: String) {
    var enabled = true
}
