/*
 * Builds a by-name lookup over the constants of an enum.
 */
package enums

object EnumMaps {
    @JvmStatic
    fun lookupOf(values: Array<out Enum<*>>): LookupMap = LookupMap(values)
}
