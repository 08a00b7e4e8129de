package services

import app.forecast.WeatherModel
import rs.core.event.Event
import rs.core.task.Task2

/** The current weather of a location is loaded: the load task and the weather it gave. */
class WeatherLoadEvent(val locationId: String, val task: Task2, val weather: WeatherModel) : Event("load")
