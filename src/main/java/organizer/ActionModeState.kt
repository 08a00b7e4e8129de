package organizer

/** The toolbar state for the selected landscape: whether it shows, and its menu. */
class ActionModeState(@JvmField val isVisible: Boolean, @JvmField val menu: Menu) {
    class Menu(private val entries: List<MenuEntry>) {
        fun getEntries(): List<MenuEntry> = entries
    }
}
