/*
 * Every overload formats with "%.2f" under Locale.US, so the separator is always a dot, whatever
 * the device's locale.
 */
package app.location

import java.util.Locale

/**
 * Coordinates as the location server takes them: degrees with two decimals.
 */
object LandActionsButton {
    /**
     * For example, 51.7512 gives "51.75" and -1.2 gives "-1.20".
     */
    fun formatLatitude(latitude: Float): String = String.format(Locale.US, "%.2f", latitude)

    fun formatLongitude(longitude: Float): String = String.format(Locale.US, "%.2f", longitude)

    fun formatLatitude(latitude: Double): String = String.format(Locale.US, "%.2f", latitude)

    fun formatLongitude(longitude: Double): String = String.format(Locale.US, "%.2f", longitude)

    fun formatValue(value: Double): String = String.format(Locale.US, "%.2f", value)
}
