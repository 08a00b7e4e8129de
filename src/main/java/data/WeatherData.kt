package data

import app.forecast.WeatherModel
import rs.core.RsError

/** A snapshot of a location's cached weather, handed from the cache loader to the location. */
class WeatherData(val locationId: String?, val requestId: String?, val weather: WeatherModel, val error: RsError?)
