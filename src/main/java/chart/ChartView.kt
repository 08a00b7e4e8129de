package chart

import app.forecast.Forecast
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container

/**
 * A bar chart of the temperatures of past intervals: one bar an interval, its height the
 * temperature's distance from the lowest one; warm bars orange, those under 0 blue.
 */
class ChartView(history: Forecast) : Container() {
    init {
        val temperatures = history.intervals.map { it.weather.temperature }.filter { !it.isNaN() }
        val low = (temperatures.minOrNull() ?: 0f) - 1f
        var x = 0f
        for (t in temperatures) {
            val bar = ColorRect()
            bar.setColor(if (t < 0f) 0x3080ff else 0xff9020)
            bar.setSize(BAR_WIDTH, (t - low) * SCALE)
            bar.setX(x)
            addChild(bar)
            x += BAR_WIDTH + GAP
        }
    }

    companion object {
        private const val BAR_WIDTH = 8f
        private const val GAP = 2f
        private const val SCALE = 4f
    }
}
