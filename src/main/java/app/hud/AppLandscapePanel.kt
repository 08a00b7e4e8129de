/*
 * A landscape panel for the app HUD that shows or hides its content according to the hud model's
 * landscape-active flag. The panel subscribes to weather and settings changes on the model thread
 * when it enters the stage and drops them on removal. Each change reads isLandscapeActive and
 * posts it to the hud model's threadController. There setActive toggles content visibility, but
 * only on an actual change.
 */
package app.hud

import geometry.Platform
import landscape.ui.LandscapePanel

class AppLandscapePanel(screen: LandscapeHud) : LandscapePanel(screen.landscapeController.nest) {
    private var view = screen.hostView
    /**
     * Starts true, so the content is taken as visible until a refresh reports otherwise.
     */
    private var active = true
    private val weatherChangeCallback: () -> Unit
    private val settingsChangeCallback: () -> Unit
    private var panelName = "AppLandscapePanel"

    init {
        weatherChangeCallback = ::onWeatherChanged
        settingsChangeCallback = ::onSettingsChanged
    }

    private fun registerListeners() {
        view.hudModel.onWeatherChange.subscribe(weatherChangeCallback)
        view.hudModel.onSettingsChange.subscribe(settingsChangeCallback)
        // Syncs the state right after subscribing instead of waiting for the first event.
        refreshActiveState()
    }

    private fun unregisterListeners() {
        view.hudModel.onWeatherChange.unsubscribe(weatherChangeCallback)
        view.hudModel.onSettingsChange.unsubscribe(settingsChangeCallback)
    }

    /**
     * The flag is read in the caller's model-thread context and applied through the hud model's
     * own threadController.
     */
    private fun refreshActiveState() {
        val view = view
        val hudModel = view.hudModel
        val active = hudModel.isLandscapeActive
        val targetExecutor = view.hudModel.threadController
        targetExecutor.post {
            applyActiveState(active)
        }
    }

    private fun applyActiveState(value: Boolean) {
        setActive(value)
    }

    private fun onWeatherChanged() {
        refreshActiveState()
    }

    private fun onSettingsChanged() {
        refreshActiveState()
    }

    private fun setActive(value: Boolean) {
        if (active == value) {
            return
        }
        active = value
        applyHiddenState()
    }

    private fun applyHiddenState() {
        content.setVisible(active)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.modelThread.post {
            registerListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.modelThread.post {
            unregisterListeners()
        }
    }

    override fun getStyleName(): String {
        return panelName
    }


    companion object {
    }
}
