/*
 * Looks up two-letter ISO country codes by geonames id, held as bare number strings in one fixed
 * table that getCountryMap hands out.
 */
package app.location

/**
 * ISO codes of the countries that the location code names by geonames id.
 */
object CountryTable {
    /**
     * Keys carry no "gn:" prefix, so a prefixed location id finds nothing here; an unlisted id
     * gives null.
     */
    private val countries = mapOf(
        "6252001" to "US", "6251999" to "CA", "2017370" to "RU", "690791" to "UA", "630336" to "BY",
        "1522867" to "KZ", "3194884" to "ME", "6290252" to "RS", "2635167" to "GB", "3017382" to "FR",
        "2921044" to "DE", "3175395" to "IT", "2510769" to "ES", "3077311" to "CZ", "2782113" to "AT",
        "1861060" to "JP", "294640" to "IL", "3562981" to "CU", "130758" to "IR", "617790" to "MD",
        "1512440" to "UZ", "1527747" to "KG", "1218197" to "TM", "1220409" to "TJ", "614540" to "GE",
        "174982" to "AM", "587116" to "AZ"
    )

    /**
     * Returns the table itself, not a copy.
     */
    fun getCountryMap(): Map<String, String> = countries
}
