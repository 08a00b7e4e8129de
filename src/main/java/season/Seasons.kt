package season

/** The seasons a location's season can be overridden with, in the order they are offered. */
object Seasons {
    @JvmField
    val ids: Array<String> = arrayOf("spring", "summer", "autumn", "winter")

    /** Display names, localization keys, by season id. */
    @JvmField
    val names: Map<String, String> = mapOf(
        "spring" to "Spring",
        "summer" to "Summer",
        "autumn" to "Autumn",
        "winter" to "Winter"
    )
}
