/*
 * Feature switches; as written, both of them always return true.
 */
package features

object AppFlags {
    fun isLegendFix(): Boolean = true

    fun isGeoAllowed(): Boolean = true
}
