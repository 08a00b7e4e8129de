package app.window2

import app.hud.LandscapeHud
import app.landscape.MainFragment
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
    private val commands = WindowCommands()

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

    override fun getCommands(): AppView.Commands = commands

    private inner class WindowCommands : AppView.Commands {
        override fun openMenu() {
            window.navigator.onMoreButtonClick(1)
        }

        override fun openSettings() {
            window.navigator.showSettings()
        }

        /** The landscape catalogue opens at the landscape; the callback runs once it is open. */
        override fun openLandscape(landscapeId: String?, params: HashMap<String, Any?>, callback: (() -> Unit)?) {
            val start = HashMap<String, Any>()
            params.forEach { (key, value) -> if (value != null) start[key] = value }
            if (landscapeId != null) start["landscapeId"] = landscapeId
            window.openLandscapeOrganizer(null, start, null)
            callback?.invoke()
        }

        /** The location's properties screen opens for a result, told whether the location is the home; once it closes, the selected location's landscape shows. */
        override fun openLocation(locationId: String) {
            val home = yo.lib.mp.model.YoModel.locationManager.getHomeId() == locationId
            (window.fragment as? MainFragment)?.activityResultController?.subscribe(REQUEST_LOCATION_PROPERTIES, rs.core.event.EventListener<Any> { window.openSelectedLandscape() })
            @Suppress("DEPRECATION") window.fragment.startActivityForResult(android.content.Intent(window.fragment.requireContext(), yo.location.ui.mp.properties.LocationPropertiesActivity::class.java)
                .putExtra("extra_location_id", locationId).putExtra("extra_is_home", home), REQUEST_LOCATION_PROPERTIES)
        }

        /** The egg hunt of the landscape's context begins. */
        override fun showEasterEgg() {
            window.glView.hud.landscapeNest.context.eggHuntControl?.setEnabled(true)
        }
    }

    /** The HUD's buttons lead to the main screen's own screens and dialogs. */
    private inner class WindowNavigator : AppView.Navigator {
        private val main: MainFragment?
            get() = window.fragment as? MainFragment

        override fun openLandscapes() {
            window.openLandscapeOrganizerDefault()
        }

        override fun openReportWeather() {
            main?.showWeatherReportDialog()
        }

        override fun openRadar() {
            main?.openRadarActivity2()
        }

        override fun openAlert(locationId: String, alertId: String) {
            main?.openWeatherAlertActivity(locationId, alertId)
        }

        override fun openAlerts(locationId: String) {
            main?.openWeatherAlertList(locationId)
        }
    }

    private companion object {
        const val REQUEST_LOCATION_PROPERTIES = 22
    }
}
