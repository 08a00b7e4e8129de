package settings

/** How the live wallpaper shows: in a window rather than full screen, and behind dark glass. */
object TestButton {
    class Flag {
        private var enabled = false

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }

    val windowed = Flag()
    val darkGlass = Flag()

    fun isDarkGlass(): Boolean = darkGlass.isEnabled()
}
