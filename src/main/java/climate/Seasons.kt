package climate

object Seasons {
    /** Every season id, so a condition with the default list holds in any season. */
    @JvmField
    val DEFAULT_LIST: List<Any> = listOf("spring", "summer", "autumn", "winter", "naked")
}
