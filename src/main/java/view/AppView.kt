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

    /** The HUD over the window's landscape. */
    fun hud(): app.hud.LandscapeHud

    /** Where the HUD's buttons lead: the screens that the window opens. */
    fun navigation(): Navigator

    /** The thread that the HUD's views run on. */
    fun uiThread(): rs.core.thread.ThreadController

    fun landscapeWindow(): app.window.LandscapeWindow

    fun uiManager(): rs.lib.mp.gl.ui.UiManager

    interface Navigator {
        fun openLandscapes()

        fun openReportWeather()

        fun openRadar()

        fun openAlert(locationId: String, alertId: String)

        fun openAlerts(locationId: String)
    }

    /** What the window's game view shows: its location, the location's weather and the moment. */
    fun getModel(): display.CopyrightBar.Model = landscapeWindow().getModel()

    /** What the tablet HUD's buttons ask the window for. */
    fun getCommands(): Commands

    interface Commands {
        fun openMenu()

        fun openSettings()

        /** Opens the landscape (with the given parameters) for the selected location. */
        fun openLandscape(landscapeId: String?, params: HashMap<String, Any?>, callback: (() -> Unit)?)

        /** Opens the location's page (its properties). */
        fun openLocation(locationId: String)

        /** Starts the Easter egg hunt over the landscape. */
        fun showEasterEgg()
    }
}
