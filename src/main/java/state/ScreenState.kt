package state

import app.hud.LandscapeHud
import app.moment.weather.LocationModel

/** The state of the HUD's screen: its phase (2 hides the landscape's actions) and its location. */
class ScreenState(private val hud: LandscapeHud) {
    private var phase = 0

    fun getPhase(): Int = phase

    /** The location of the window that shows the HUD. */
    fun getLocation(): LocationModel = hud.getLandscapeWindow().getLocationModel()
}
