package view

/**
 * What the HUD of a window shows for: the window's mode (0 the main screen, 2 and 3 hosts that
 * show the landscape alone), and the reload of what it shows.
 */
interface AppView {
    fun getMode(): Int

    fun reload()

    /** The panel over the landscape that shows, once the HUD is swiped away, how to bring it back. */
    fun getPanel(): HintPanel

    interface HintPanel {
        /** Shows the hint. */
        fun reveal()
    }
}
