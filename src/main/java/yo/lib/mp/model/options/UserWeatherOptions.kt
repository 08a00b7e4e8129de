package yo.lib.mp.model.options

import yo.core.options.OptionGroup

/** The "userWeather" options group of the model. */
object UserWeatherOptions : OptionGroup("userWeather")
