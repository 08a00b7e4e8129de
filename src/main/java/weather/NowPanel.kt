package weather

import rs.core.RsError
import rs.core.event.EventSignal
import rs.lib.mp.pixi.MotionEvent
import widget.Panel
import yo.lib.mp.gl.landscape.context.MomentModel

/**
 * The panel of the current conditions on the HUD, at the moment model's time, shown as a button
 * with its name. When interactive, a tap on it asks for the current weather settings
 * ([onSettingsRequest] "currentSettings"), or, while its weather's load error is kept ([getError]), tells it on [onError].
 */
class NowPanel(private val momentModel: MomentModel) : Panel() {
    var showExtraInfo = false
    val onSettingsRequest = EventSignal<String>()
    val onError = EventSignal<Any?>()
    private var error: RsError? = null
    private val label = rs.lib.mp.gl.ui.RsButton()

    init {
        // The panel's place to tap: a word on a plain button, for the conditions that are not drawn.
        label.setName("RsButtonTransparent")
        label.init()
        label.setText(app.localization.Localizer.translate("Current weather"))
        addChild(label)
    }

    fun getError(): RsError? = error

    fun setError(value: RsError?) {
        error = value
    }

    /** The weather changed: the panel is laid out again. */
    fun update() {
        invalidate()
    }

    override fun doMotion(e: MotionEvent) {
        if (isInteractive && e.isTap()) if (error != null) onError.dispatch(error) else onSettingsRequest.dispatch("currentSettings")
    }
}
