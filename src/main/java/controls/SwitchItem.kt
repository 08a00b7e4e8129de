package controls

/** The state of a switch in a view state. */
class SwitchItem {
    var visible = true
    var title: String? = null
    private var checked = false

    fun isChecked(): Boolean = checked

    fun setChecked(value: Boolean) {
        checked = value
    }
}
