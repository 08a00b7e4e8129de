package weather

import app.location.LocationController
import app.weather.WeatherRequest
import overlay.RadarTime
import rs.core.event.ObservableValue
import state.CommentsStatus
import yo.radar.view.WeatherCellsBar

/** The forecast's precipitation at one radar frame ("no", "rain", "snow" ..., null when not forecast). */
class WeatherCell(val time: Long, val precipitation: String?)

/**
 * The forecast under the radar's time line: for each radar frame, the precipitation that the
 * location's forecast gives for that time, shown in the time line's cells bar.
 */
class WeatherCellsController {
    val status = ObservableValue(CommentsStatus.DEFAULT)
    lateinit var locationSource: LocationController
        private set
    var weatherCells: List<WeatherCell> = emptyList()
        private set
    private var times: List<RadarTime> = emptyList()
    private var landscape = false
    private var bar: WeatherCellsBar? = null

    fun setLandscape(value: Boolean) {
        landscape = value
    }

    fun setLocationController(controller: LocationController) {
        locationSource = controller
    }

    /** Reads the location's forecast; the status tells when it is there. */
    fun load() {
        status.value = CommentsStatus.PROGRESS
        val request = locationSource.loader.forecast
        if (request.forecast.hasData) {
            onForecast()
            return
        }
        val task = WeatherRequest.LoadTask(request)
        task.setOnFinishCallbackFun { onForecast() }
        task.start()
    }

    private fun onForecast() {
        status.value = if (locationSource.loader.forecast.forecast.hasData) CommentsStatus.SUCCESS else CommentsStatus.ERROR
        update()
    }

    fun setWeatherTimes(value: List<RadarTime>) {
        times = value
        update()
    }

    private fun update() {
        val intervals = locationSource.loader.forecast.forecast.intervals
        weatherCells = times.map { t ->
            WeatherCell(t.time, intervals.firstOrNull { t.time >= it.start && t.time < it.finish }?.weather?.precipitation)
        }
        bar?.setWeatherCells(weatherCells)
    }

    fun attachCellsBar(cellsBar: WeatherCellsBar) {
        bar = cellsBar
        cellsBar.setLandscape(landscape)
        cellsBar.setWeatherCells(weatherCells)
    }

    fun dispose() {
        bar = null
        if (this::locationSource.isInitialized) locationSource.dispose()
    }
}
