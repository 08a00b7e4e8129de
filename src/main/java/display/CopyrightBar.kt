package display

import prompt.AlarmPromptController
import app.hud.LandscapeHud
import app.location.LocationController
import app.moment.weather.LocationModel
import app.window.GameController
import app.window.LandscapeWindow
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer

/**
 * A window's game view: the root of the window's display tree on its stage. It holds the window's
 * location (and through it the weather shown), the licence trial notice, the landscape HUD and
 * the game run over the landscape.
 */
class CopyrightBar(val window: LandscapeWindow, val renderer: Renderer, private val location: LocationController) : Container() {

    /** The days left of a limited licence, -1 when there is no limit. */
    class LicenseTrial {
        var daysLeft = -1
    }

    inner class Model {
        val licenseTrial = LicenseTrial()
        val weather get() = location.weather

        fun location(): LocationController = location

        fun getLocationController(): LocationController = location

        /** What the window's landscape shows of the location. */
        fun getLocationModel(): LocationModel = locationModel

        /** The moment shown at the location, with its clock; it tells of a new moment. */
        fun getMomentModel(): LocationModel = locationModel

        fun getLocationWeather(): app.weather.LocationWeather = location.weather

        /** Moves the moment that the window's landscape shows. */
        fun getMomentController(): yo.lib.mp.gl.landscape.context.MomentController =
            landscapeHud.getRootView().getSceneModel().getMomentController()

        /** The app's locations, with the selected one. */
        fun getLocations(): app.location.LocationManager = yo.lib.mp.model.YoModel.locationManager

        /** The location and the moment shown. */
        fun getModel(): LocationModel = locationModel

        /** The sun over the location at the shown moment. */
        val astro get() = AstroState(rs.core.event.StateSignal(window.landscapeHolder.model.momentModel.astro()))

        /** Moves the moment that the window's landscape shows. */
        val moment get() = getMomentController()
    }

    /** The sky's state over the location: the sun at the shown moment. */
    class AstroState(val state: rs.core.event.StateSignal<yo.lib.mp.gl.landscape.context.MomentModel.Astro>)

    private val locationModel by lazy { LocationModel(location, window.landscapeHolder.model) }
    val model = Model()
    val gameController = GameController(this)
    lateinit var landscapeHud: LandscapeHud

    /** The alarm's prompt, shown over this view while an alarm rings. */
    val alarmPromptController by lazy { AlarmPromptController(this) }

    val scheduler: ThreadController
        get() = renderer.threadController

    fun model(): Model = model

    fun location(): LocationController = location

    fun release() {
        location.dispose()
        dispose()
    }

    fun getLocationController(): LocationController = location

    /** The landscape that the HUD lays over. */
    fun getLandscapeView(): app.landscape.download.LandscapeNest = landscapeHud.getLandscapeNest()

    /** What the view shows: its location and the moment there. */
    fun getModelContext(): Model = model

    /** Where the view's dialogs are made: the window's navigator. */
    fun getDialogs(): LandscapeWindow.Navigator = window.navigator

    /** The window that hosts the view. */
    fun getHost(): LandscapeWindow = window
}
