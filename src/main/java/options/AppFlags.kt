/*
 * Holds one mutable process-wide flag, isGeoLocationEnabled, true at start.
 */
package options

object AppFlags {
    var isGeoLocationEnabled = true
}
