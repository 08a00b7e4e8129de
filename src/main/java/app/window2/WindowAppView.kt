package app.window2

import app.hud.LandscapeHud
import app.window.LandscapeWindow
import rs.core.thread.ThreadController
import rs.lib.mp.gl.ui.UiManager
import view.AppView

/**
 * The window as its HUD sees it: the window's mode, the reload of the shown weather, the hint
 * shown after the HUD is swiped away, and where the HUD's buttons lead.
 */
class WindowAppView(private val window: AndroidWindow) : AppView {
    private val navigator = WindowNavigator()

    /** 2 for a daydream window, which shows the landscape alone; 0 for the main screen. */
    override fun getMode(): Int = if (window is nc.DaydreamWindow) 2 else 0

    override fun reload() {
        window.getModel().getLocationWeather().refreshWeather(true, 0L, true)
    }

    override fun getPanel(): AppView.HintPanel = object : AppView.HintPanel {
        override fun reveal() {
            window.moodAction.start()
        }
    }

    override fun hud(): LandscapeHud = window.glView.hud

    override fun navigation(): AppView.Navigator = navigator

    override fun uiThread(): ThreadController = window.glThreadController

    override fun landscapeWindow(): LandscapeWindow = window

    override fun uiManager(): UiManager = window.glView.stage.uiManager

    private inner class WindowNavigator : AppView.Navigator {
        override fun openLandscapes() {
            window.openLandscapeOrganizerDefault()
        }

        override fun openReportWeather() {
        }

        override fun openRadar() {
        }

        override fun openAlert(locationId: String, alertId: String) {
        }

        override fun openAlerts(locationId: String) {
        }
    }
}
