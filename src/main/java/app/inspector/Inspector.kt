/*
 * Builds the weather text from the description and the rounded feels-like value, one per line. The
 * text field is created only once the view is on a stage; until then setWeather just stores the
 * text.
 */
package app.inspector

import app.forecast.WeatherModel
import text.TextField
import widget.UiContainer

/** The HUD's weather details under the temperature: what the weather is, and how it feels. */
class Inspector : UiContainer() {
    private var text: TextField? = null
    private var summary = ""

    fun setWeather(weather: WeatherModel?) {
        // A null weather gives an empty text, and a NaN feels-like value is left out; for example,
        // 21.6 gives "22°".
        summary = if (weather == null) "" else listOfNotNull(
            weather.description,
            if (weather.feelsLike.isNaN()) null else "${Math.round(weather.feelsLike)}°",
        ).joinToString("\n")
        text?.setText(summary)
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (text == null) {
            val field = TextField(requireStage().getTheme().getFormats().getSummaryFormat())
            field.setText(summary)
            addChild(field)
            text = field
        }
        invalidate()
    }

    override fun doLayout() {
        // Before staging there is no field, so the size stays unchanged.
        val field = text ?: return
        setSize(field.width, field.height, false)
    }
}
