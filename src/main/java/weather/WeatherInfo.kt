package weather

/** The weather shown beside a location search result; search items only hold it. */
class WeatherInfo
