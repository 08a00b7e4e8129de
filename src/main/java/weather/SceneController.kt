/*
 * Cycles through a fixed array of scene scripts, stopping the running one before starting the
 * next. At construction it posts a main-thread task that renames the main location from the "ru"
 * locale's city table, and then loads that locale.
 */
package weather

import app.window.LandscapeWindow
import geometry.Platform
import locale.WeatherLocales
import locale.WeatherLocales.LocaleInfo
import script.Script
import yo.lib.mp.model.YoModel

class SceneController(win: LandscapeWindow) {
    val window: LandscapeWindow = win
    private val switchIntervalMs = 5000L
    private val scenes = arrayOf<Script>(VillageScene(this))
    private var sceneIndex = 0
    private var currentScene: Script? = null
    var localeInfo: LocaleInfo

    init {
        val model = win.getModel().getLocationController()
        val localeInfo = WeatherLocales.findLocale("ru")
        // The renaming runs later on the main thread, while localeInfo is assigned on the calling
        // thread right after posting.
        Platform.mainThread().execute {
            val info = model.getMainInfo() ?: throw IllegalStateException("Required value was null.")
            info.setName(localeInfo.getCityNames()["10"] ?: throw IllegalStateException("Required value was null."))
            info.apply()
            val locationManager = YoModel.locationManager
            locationManager.invalidateAll()
            locationManager.commit()
        }
        this.localeInfo = localeInfo
        WeatherLocales.loadLocale(localeInfo) {
        }
    }

    /** Starts the first scene. */
    fun start() {
        switchScene()
    }

    fun nextScene() {
        switchScene()
    }

    fun switchScene() {
        currentScene?.stop()
        // Wraps back to zero once every scene has run, so with the single scene here each call
        // stops and restarts it.
        if (sceneIndex == scenes.size) {
            sceneIndex = 0
        }
        val scene = scenes[sceneIndex]
        scene.start()
        currentScene = scene
        sceneIndex += 1
    }
}
