package app.landscape.download

import app.forecast.Forecast
import yo.lib.mp.gl.landscape.context.MomentModel

/** The weather that a landscape shows: its forecast, the past intervals (history) and its moment and place. */
class LandscapeWeather {
    @JvmField
    val forecast = Forecast()
    @JvmField
    val history = Forecast()
    @JvmField
    val momentModel = MomentModel()
}
