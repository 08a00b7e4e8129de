package app.forecast

/** The weather that a debug build may put in place of the downloaded one; YoModel holds one. */
class DebugWeather
