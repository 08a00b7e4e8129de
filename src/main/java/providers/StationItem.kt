package providers

import app.location.WeatherStation
import text.markup.SpanType
import text.markup.TextSpan

/** A weather station that the current weather may come from. */
class StationItem(val station: WeatherStation, title: String) : TextSpan(SpanType.TYPE_STATION, station.id ?: "", title)
