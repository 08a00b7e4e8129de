package intents

import android.content.Intent
import app.android.MapToBundle
import geometry.ContextHolder
import parcel.ParcelableMap
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/** The settings screens of a location's weather sources, with the arguments as their extras. */
object LocationIntents {
    fun createAddLocationIntent(args: ParcelableMap): Intent =
        Intent(ContextHolder.context, CurrentWeatherSettingsActivity::class.java).putExtras(MapToBundle.toBundle(args.toMap()))

    fun createLocationInfoIntent(args: ParcelableMap): Intent =
        Intent(ContextHolder.context, ForecastWeatherSettingsActivity::class.java).putExtras(MapToBundle.toBundle(args.toMap()))
}
