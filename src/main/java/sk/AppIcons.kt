package sk

import yo.app.R

/**
 * The app's own icons: its launcher icon and the weather icon of its notifications.
 */
object AppIcons {
    @JvmField
    val appIcon: Int = R.drawable.ic_yowindow_circle_icon

    @JvmField
    val weatherIcon: Int = R.drawable.weather_icon
}
