package app.hud

import rs.core.event.EventSignal
import rs.core.thread.ThreadController

/**
 * What the HUD shows of the model: whether the landscape is active, and the signals of a change of
 * the weather or the settings. Its views apply it on [threadController], the HUD's thread.
 */
class HudModel(val threadController: ThreadController) {
    val onWeatherChange = Signal()
    val onSettingsChange = Signal()

    var isLandscapeActive = true
        set(value) {
            if (field == value) return
            field = value
            onSettingsChange.dispatch(null)
        }

    /** A signal that also takes functions of no argument. */
    class Signal : EventSignal<Any?>() {
        fun subscribe(listener: () -> Unit) = addCallback(listener)
    }
}
