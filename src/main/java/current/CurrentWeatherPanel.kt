/*
 * Shows the current temperature, followed by the translated sky unless compact, as the text of one
 * transparent button. init subscribes to the location weather's refresh requests and to
 * unit-system changes, and doDispose removes both before the base disposal. Every trigger
 * re-renders the whole label and marks the panel for layout, which then sizes the panel to the
 * label.
 */
package current

import app.localization.Localizer
import app.weather.LocationWeather
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import widget.UiContainer

/**
 * The location's conditions now: the temperature and, unless [compact], the sky. It follows the
 * location's weather as it changes, in the unit system in use.
 */
class CurrentWeatherPanel(private val weather: LocationWeather) : UiContainer() {
    private val label = RsButton()
    var compact = false
        set(value) {
            field = value
            // Re-renders at once, so toggling compact needs no weather refresh.
            showWeather()
        }
    /**
     * Any refresh request re-reads the current weather; the event's delta is not inspected.
     */
    private val listener = EventListener<rs.core.event.DeltaEvent> { showWeather() }
    private val unitsListener = EventListener<Any?> { showWeather() }

    init {
        label.setName("RsButtonTransparent")
        label.init()
        addChild(label)
        weather.getRefreshRequestedEventSignal().add(listener)
        units.UnitSystems.onChange.add(unitsListener)
        showWeather()
    }

    private fun showWeather() {
        val model = weather.current.weather
        // A NaN temperature stands for no reading and shows as two dashes.
        val temperature = if (model.temperature.isNaN()) "--" else units.UnitSystems.get().formatTemperature(model.temperature)
        val sky = model.clouds
        // With compact false and clouds set, the text is the temperature, a space and the
        // translated sky; compact, or null clouds, leaves the temperature alone.
        label.setText(if (compact || sky == null) temperature else temperature + " " + Localizer.translate(sky))
        invalidate()
    }

    override fun doLayout() {
        // Validating first makes the label's width and height current before the panel copies
        // them.
        label.validate()
        setSize(label.getWidth(), label.getHeight(), false)
    }

    override fun doDispose() {
        weather.getRefreshRequestedEventSignal().remove(listener)
        units.UnitSystems.onChange.remove(unitsListener)
        super.doDispose()
    }
}
