package ui

import yo.app.R

/** Layouts of the weather alert and forecast settings screens, and the banner's "no ads" stub. */
object LayoutIds {
    @JvmField
    val weatherAlertActivity = R.layout.weather_alert_activity

    @JvmField
    val weatherAlertListActivity = R.layout.weather_alert_list_activity

    @JvmField
    val weatherAlertItem = R.layout.weather_alert_item

    @JvmField
    val forecastWeatherSettingsActivity = R.layout.forecast_weather_settings_activity

    @JvmField
    val AD_STUB = R.id.ad_stub
}
