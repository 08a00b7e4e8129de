package services

import app.forecast.TaskFactory
import app.forecast.WeatherLoadTask
import app.forecast.WeatherModel
import app.location.LocationManager
import rs.core.event.EventSignal
import yo.lib.mp.model.YoModel

/** The model's services as a screen outside the app (the live wallpaper) uses them: its locations and their weather. */
object Services {
    val locations = Locations()
    val weather = Weather()

    class Locations {
        val manager: LocationManager
            get() = YoModel.locationManager
    }

    class Weather {
        /** Dispatched on the thread that asked, once a location's current weather is loaded. */
        val onLoad = EventSignal<WeatherLoadEvent>()

        /** Per model, removes the listeners that its latest load added; each model keeps only those of its latest load. */
        private val removers = mutableMapOf<WeatherModel, () -> Unit>()

        /** Loads the location's current weather (from the cache while it is fresh) into [weather]. */
        fun load(locationId: String, weather: WeatherModel) {
            val request = TaskFactory.createRequest(locationId, "current")
            val task = WeatherLoadTask(request)
            task.onFinishCallbackFun = {
                TaskFactory.cache.find(request.cacheKey)?.let { weather.set(it.weather) }
                onLoad.dispatch(WeatherLoadEvent(locationId, task, weather))
            }
            removers.remove(weather)?.invoke()
            // Each later download of the location's current weather (the app's, a worker's) is handed on as a load too.
            val cacheListener = { e: cache.WeatherCache.WeatherCacheChangeEvent ->
                val now = TaskFactory.createRequest(locationId, "current")
                if (e.requestId == "current" && e.resolvedId == now.resolvedId) TaskFactory.cache.find(now.cacheKey)?.let {
                    weather.set(it.weather)
                    onLoad.dispatch(WeatherLoadEvent(locationId, task, weather))
                }
            }
            TaskFactory.cache.changeSignal.add(cacheListener)
            // When the id comes to stand for another place (the home moved), that place's weather is loaded and handed on.
            var resolvedId = request.resolvedId
            val locationListener = { _: rs.core.event.DeltaEvent ->
                if (request.resolvedId != resolvedId) {
                    resolvedId = request.resolvedId
                    WeatherLoadTask(TaskFactory.createRequest(locationId, "current")).also { it.onFinishCallbackFun = task.onFinishCallbackFun }.start()
                }
            }
            YoModel.locationManager.onChange.add(locationListener)
            removers[weather] = {
                TaskFactory.cache.changeSignal.remove(cacheListener)
                YoModel.locationManager.onChange.remove(locationListener)
            }
            task.start()
        }
    }
}
