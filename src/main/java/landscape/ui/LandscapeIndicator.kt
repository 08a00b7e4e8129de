package landscape.ui

import app.forecast.WeatherModel
import rs.core.event.EventSignal
import text.TextField
import widget.UiContainer
import kotlin.math.roundToInt

/**
 * The HUD's temperature indicator: the shown location's temperature, in whole degrees. It is
 * ready once it shows a temperature; [onChange] tells that what it shows changed, [onResize]
 * (of the container) that its size did.
 */
class LandscapeIndicator : UiContainer() {
    val onChange = EventSignal<Any?>()
    private var text: TextField? = null
    private var temperature = Float.NaN

    fun isReady(): Boolean = !temperature.isNaN()

    /** Shows the weather's temperature; none (not ready) without one. */
    fun setWeather(weather: WeatherModel?) {
        val value = weather?.temperature ?: Float.NaN
        if (value.compareTo(temperature) == 0) return
        temperature = value
        text?.setText(label())
        invalidate()
        onChange.dispatch(this)
    }

    private fun label(): String = if (temperature.isNaN()) "" else "${temperature.roundToInt()}°"

    fun updateLayout() = validate()

    fun layout() = validate()

    override fun doStageAdded() {
        super.doStageAdded()
        if (text == null) {
            val field = TextField(requireStage().getTheme().getFormats().getTitleFormat())
            field.setText(label())
            addChild(field)
            text = field
        }
        invalidate()
    }

    override fun doLayout() {
        val field = text ?: return
        setSize(field.width, field.height, false)
    }
}
