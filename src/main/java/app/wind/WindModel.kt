/*
 * Feeds the current weather's wind into a WindSimulation and exposes the simulated value as speed.
 * Setting a context subscribes to its change events, and wind is recomputed whenever all data or
 * the weather changes. Each simulation change is re-broadcast as contextChanged. The simulation
 * ticks 5 times per second once setWindEnabled(true) starts it.
 */
package app.wind

import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.abs
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import rs.core.severe

class WindModel {
    val contextChanged = EventSignal<Any?>()
    private var context: AppContext? = null
    private val simulation = WindSimulation()

    init {
        simulation.setFrequency(5f)
        simulation.changeEvent.add(this::onWindGeneratorChange)
    }

    val speed: Float
        get() {
            return simulation.phase
        }

    fun dispose() {
        simulation.changeEvent.remove(this::onWindGeneratorChange)
        simulation.dispose()
        context?.let {
            it.changeEvent.remove(this::onLandscapeContextChange)
            context = null
        }
    }

    private fun onLandscapeContextChange(e: DeltaEvent) {
        if (context == null) return
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.weather) {
            updateWind()
        }
    }

    private fun onWindGeneratorChange(e: Any?) {
        contextChanged.dispatch(null)
    }

    fun setContext(value: AppContext?) {
        // A non-null context cannot replace another non-null one, so callers must pass null first
        // to detach.
        if (context != null && value != null) {
            severe("DynamicWindModel, context is already set")
            return
        }
        if (context == value) return
        context?.changeEvent?.remove(this::onLandscapeContextChange)
        context = value
        context?.changeEvent?.add(this::onLandscapeContextChange)
        if (value == null) return
        updateWind()
    }

    fun setWindEnabled(value: Boolean) {
        simulation.setEnabled(value)
    }

    private fun updateWind() {
        val context = context ?: return
        var speed = context.windSpeed
        if (speed.isNaN()) {
            speed = 0f
        }
        var gustSpeed = context.model.weather.getCurrent().gustSpeed
        if (gustSpeed.isNaN()) {
            gustSpeed = 0f
        }
        // Example: speed 4 and gust 10 give positiveSpeed 7 and amplitude 1.4. A gust at or below
        // the speed leaves positiveSpeed at |speed|.
        var positiveSpeed = abs(speed)
        val absGustSpeed = abs(gustSpeed)
        if (absGustSpeed > positiveSpeed) {
            positiveSpeed = (absGustSpeed + positiveSpeed) / 2
        }

        var amplitude = positiveSpeed * 0.2f
        val slope = abs(speed / 1f)
        // The base term is zero, so the curve gives |speed|·dt²/2. For speed 4, the phase moves
        // 2·dt² away from its anchor.
        val curve = WindSimulation.QuadraticWindCurve(0f * slope, slope)
        simulation.setAmplitude(amplitude)
        simulation.setCurve(curve)
        simulation.setValue(speed)
    }
}
